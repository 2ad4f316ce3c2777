/*
 * Runs a Netty WebSocket server alongside the Spring context: it binds when the bean is created
 * and shuts its event loop down when the context closes. Each accepted connection gets an HTTP
 * codec, an aggregator and its own Handler. The Handler completes the handshake from the first
 * full HTTP request, registers the channel in the shared CHANNEL_MAP and asks
 * IWebSocketService.accessCheck for a user id. Later binary frames are parsed as IMData and sent
 * on to answer or handle. A closed channel is removed from the map and reported through
 * channelClose.
 */
package com.lc.ibps.socket.netty.server;

import com.lc.ibps.socket.api.IWebSocketService;
import com.lc.ibps.socket.netty.constant.NettyConstants;
import com.lc.ibps.socket.proto.IMDataProto;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBufInputStream;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;

import java.util.List;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/** The WebSocket server: ws://host:socket.port/ws?token=..., binary IMData frames; runs with the Spring context. */
@Component
public class WebSocketServer {
    /**
     * A single group serves both the accepting socket and every connection's I/O, and stop shuts
     * it down.
     */
    private final EventLoopGroup group = new NioEventLoopGroup();
    private final IWebSocketService webSocketService;
    /**
     * Defaults to 9099 when socket.port is not set.
     */
    @Value("${socket.port:9099}")
    private int port;

    public WebSocketServer(IWebSocketService webSocketService) {
        this.webSocketService = webSocketService;
    }

    @PostConstruct
    public void start() throws InterruptedException {
        // sync blocks until the port is bound and rethrows a bind failure, which makes bean
        // creation fail. The server channel's close is not awaited, so start returns once the port
        // is bound.
        new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // The aggregator hands Handler the upgrade request as one FullHttpRequest
                        // of at most 65536 bytes. The handshake then replaces the HTTP handlers
                        // with WebSocket ones.
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(65536), new Handler());
                    }
                }).bind(port).sync();
    }

    @PreDestroy
    public void stop() {
        // Waits until the event loop group has finished shutting down.
        group.shutdownGracefully().syncUninterruptibly();
    }

    // per channel: handshake and token check, then the client's frames
    private class Handler extends SimpleChannelInboundHandler<Object> {
        /**
         * initChannel creates a new Handler for each channel, so these fields hold only that
         * connection's handshaker and checked user.
         */
        private WebSocketServerHandshaker handshaker;
        /**
         * Stays null until accessCheck accepts the token, and remains null if it refuses.
         */
        private String userId;

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
            if (msg instanceof FullHttpRequest req) {
                QueryStringDecoder query = new QueryStringDecoder(req.uri());
                // The handshaker is built for the request's own URI with no subprotocols, and
                // false turns extensions off.
                handshaker = new WebSocketServerHandshakerFactory(req.uri(), null, false).newHandshaker(req);
                // handshake first: accessCheck pushes the offline messages at once
                handshaker.handshake(ctx.channel(), req);
                // The long text id is the key shared by CHANNEL_MAP, accessCheck and channelClose.
                String channelId = ctx.channel().id().asLongText();
                // The channel is registered before the token check, so a refused channel stays in
                // the map until channelInactive removes it.
                NettyConstants.CHANNEL_MAP.put(channelId, ctx);
                // A missing token parameter becomes the empty string, and when the parameter
                // repeats only the first value counts.
                String token = query.parameters().getOrDefault("token", List.of("")).get(0);
                userId = webSocketService.accessCheck(token, ctx, req, channelId);
                if (userId == null) {
                    // Refusal happens after the handshake, as a WebSocket close with code 4001
                    // that the client can read.
                    handshaker.close(ctx.channel(), new CloseWebSocketFrame(4001, "invalid token"));
                }
            } else if (msg instanceof BinaryWebSocketFrame frame) {
                // Each binary frame must hold one whole IMData message. parseFrom throws on
                // malformed bytes, and the exception leaves channelRead0 while the frame is still
                // auto-released.
                IMDataProto.IMData data = IMDataProto.IMData.parseFrom(new ByteBufInputStream(frame.content()));
                // ANSWER marks a receipt for the message id it carries, with the client's
                // timestamp. Any other dataType, including an empty one, goes to handle.
                if (NettyConstants.DataType.ANSWER.name().equals(data.getDataType())) {
                    webSocketService.answer(data.getMsgData().getId(), data.getTimestamp());
                } else {
                    webSocketService.handle(ctx, data.getMsgData(), userId);
                }
            } else if (msg instanceof CloseWebSocketFrame frame) {
                // retain keeps the close frame alive past SimpleChannelInboundHandler's automatic
                // release, because close writes that same frame back to the client.
                handshaker.close(ctx.channel(), frame.retain());
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            String channelId = ctx.channel().id().asLongText();
            // Removing the channel here covers every way it can end: a client close, a refusal or
            // a server shutdown.
            NettyConstants.CHANNEL_MAP.remove(channelId);
            webSocketService.channelClose(channelId);
        }
    }
}
