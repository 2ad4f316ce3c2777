package com.lc.ibps.socket.api;

import com.lc.ibps.socket.proto.IMDataProto;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;

public interface IWebSocketService {

    /** Checks the token of a new connection; returns its user id, or null to refuse it. */
    String accessCheck(String token, ChannelHandlerContext ctx, FullHttpRequest req, String channelId);

    void handle(ChannelHandlerContext ctx, IMDataProto.IMData.MsgData data, String userId);

    /**
     * Called for an ANSWER frame with the id of the acknowledged message and the timestamp the
     * client sent.
     */
    void answer(String msgId, long timestamp);

    /**
     * Called once the channel is inactive and already removed from CHANNEL_MAP.
     */
    void channelClose(String channelId);
}
