package com.lc.ibps.socket.netty.constant;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.netty.channel.ChannelHandlerContext;

public class NettyConstants {

    /** Open channels: channel id to its context. */
    public static final Map<String, ChannelHandlerContext> CHANNEL_MAP = new ConcurrentHashMap<>();

    /** Kind of an IMData frame. */
    public enum DataType {
        /**
         * Sent as the name string in IMData.dataType, so renaming a constant breaks clients.
         */
        MSG_PARAM, ANSWER
    }
}
