package com.lc.ibps.socket.netty.utils;

import com.lc.ibps.socket.netty.constant.NettyConstants;
import com.lc.ibps.socket.proto.IMDataProto;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;

public class NettyMessageUtils {

    /** Writes the message as a binary IMData frame to ctx's channel, or to channel where ctx is null. */
    public static void sendMessage(ChannelHandlerContext ctx, Channel channel, NettyConstants.DataType dataType,
            IMDataProto.IMData.MsgData.Builder msgData) {
        // msgData is built at this point, so later changes to the builder are not sent. The
        // timestamp is the server's send time in epoch milliseconds.
        IMDataProto.IMData data = IMDataProto.IMData.newBuilder().setDataType(dataType.name()).setMsgData(msgData)
                .setTimestamp(System.currentTimeMillis()).build();
        (ctx != null ? ctx.channel() : channel).writeAndFlush(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(data.toByteArray())));
    }
}
