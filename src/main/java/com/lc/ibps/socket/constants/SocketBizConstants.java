/*
 * Yes/no flags with their stored codes: getCode gives Y for YES and N for NO.
 */
package com.lc.ibps.socket.constants;

import lombok.AllArgsConstructor;
import lombok.Getter;

public class SocketBizConstants {

    @Getter
    @AllArgsConstructor
    public enum YesAndNoEnum {
        YES("Y"), NO("N");

        private final String code;
    }
}
