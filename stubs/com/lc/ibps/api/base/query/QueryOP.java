/* Stand-in for the IBPS platform class of this name. */
package com.lc.ibps.api.base.query;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum QueryOP {
    EQUAL("=");

    private final String operator;
}
