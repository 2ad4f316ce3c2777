/*
 * Serializable bean linking a connection token to its user id and channel id.
 */
package com.lc.ibps.socket.biz.service.entity;

import java.io.Serializable;

import lombok.Data;

@Data
public class SocketUserInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String token;
    private String userId;
    private String channelId;
}
