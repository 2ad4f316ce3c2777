/*
 * Request to push one message to each user id listed in toUserIds.
 */
package com.lc.ibps.socket.model.entity;

import com.lc.ibps.socket.model.persistence.entity.SocketMessagePo;

import java.util.List;

import lombok.Data;

@Data
public class PushSocketMessageVo {
    private List<String> toUserIds;
    private SocketMessagePo message;
}
