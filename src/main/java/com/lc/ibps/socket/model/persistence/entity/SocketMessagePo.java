/*
 * Row of IBPS_SOCKET_MESSAGE for a single recipient, toUserId. isReceive and receiveTime are the
 * receipt that SocketMessage.update writes.
 */
package com.lc.ibps.socket.model.persistence.entity;

import java.util.Date;

import lombok.Data;

@Data
public class SocketMessagePo {
    private String id;
    private String fromUserId;
    private String toUserId;
    private String type;
    private String customType;
    private String body;
    private String expand;
    private String isReaded;
    private String isReceive;
    private Date sendTime;
    private Date receiveTime;
    private String createBy;
    private Date createTime;
    private String updateBy;
    private Date updateTime;
}
