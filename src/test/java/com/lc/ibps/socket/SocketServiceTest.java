/*
 * Boots the whole application against an in-memory H2 database, WebSocket port 19099 and two
 * configured employees. It then drives ISocketBizService and real JDK WebSocket clients through
 * token issue, replacement and removal; offline storage and delivery on connect; receipts;
 * multi-user pushes; broadcast; and file notices. Delivery is checked through the Client
 * listener's queue of received messages, and storage through direct SQL on IBPS_SOCKET_MESSAGE and
 * IBPS_SOCKET_FILE. Saved rows are read through waitFor, which polls until the expected state
 * appears.
 */
package com.lc.ibps.socket;

import static org.junit.jupiter.api.Assertions.*;

import com.lc.ibps.socket.biz.service.ISocketBizService;
import com.lc.ibps.socket.model.entity.PushSocketMessageVo;
import com.lc.ibps.socket.model.entity.PushSocketMessagesVo;
import com.lc.ibps.socket.model.persistence.entity.SocketFilePo;
import com.lc.ibps.socket.model.persistence.entity.SocketMessagePo;
import com.lc.ibps.socket.proto.IMDataProto.IMData;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * ibps.org.employees supplies the employee ids e1 and e2 used for broadcast, and 19099 must match
 * the port in connect's URI.
 */
@SpringBootTest(properties = {"spring.datasource.url=jdbc:h2:mem:socket", "socket.port=19099", "ibps.org.employees=e1,e2"})
class SocketServiceTest {
    @Autowired
    private ISocketBizService socketBizService;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void tokenIsReplacedAndRemovedAndCheckedOnConnect() throws Exception {
        // A second getToken for the same user replaces the first: the old token is refused with
        // 4001 and only the new one connects.
        String replaced = socketBizService.getToken("t1");
        String token = socketBizService.getToken("t1");
        assertEquals(4001, closeCode(replaced));
        // 4001 is the close code WebSocketServer sends when accessCheck returns null, which
        // happens here for a made-up token and for the bare user id.
        assertEquals(4001, closeCode("unknown"));
        assertEquals(4001, closeCode("t1"));
        // With nobody connected, the message is only saved with receipt N. It arrives as soon as
        // the current token connects.
        socketBizService.pushMsgList("t1", List.of(message("hi")));
        waitFor(() -> receipts("t1").equals(List.of("N")));
        assertEquals("hi", connect(token).next().getMsgBody());
        socketBizService.removeToken("t1");
        // After removeToken, the token that worked a moment earlier is refused.
        assertEquals(4001, closeCode(token));
        // A blank user id gets no token at all.
        assertNull(socketBizService.getToken(" "));
    }

    @Test
    void offlineMessagesArriveOnConnectOldestFirstAndAnswerMarksOne() throws Exception {
        socketBizService.pushMsgList("t2", List.of(message("first")));
        // The pause gives the two messages different send times, so the SEND_TIME_ order used by
        // receipts puts first before second.
        Thread.sleep(10);
        socketBizService.pushMsgList("t2", List.of(message("second")));
        waitFor(() -> receipts("t2").equals(List.of("N", "N")));
        Client client = connect(socketBizService.getToken("t2"));
        IMData.MsgData first = client.next();
        assertEquals("first", first.getMsgBody());
        assertEquals("second", client.next().getMsgBody());
        // Only the first message is answered, with an ANSWER frame carrying its id and a fixed
        // client timestamp.
        client.webSocket.sendBinary(ByteBuffer.wrap(IMData.newBuilder().setDataType("ANSWER")
                .setMsgData(IMData.MsgData.newBuilder().setId(first.getId())).setTimestamp(1_700_000_000_000L).build().toByteArray()), true);
        // Only the answered row turns Y. Its RECEIVE_TIME_ equals the client's timestamp, not the
        // server clock.
        waitFor(() -> receipts("t2").equals(List.of("Y", "N")));
        assertEquals(new Timestamp(1_700_000_000_000L), jdbcTemplate.queryForObject(
                "SELECT RECEIVE_TIME_ FROM IBPS_SOCKET_MESSAGE WHERE ID_ = ?", Timestamp.class, first.getId()));
    }

    @Test
    void pushSendsToOnlineAndSavesForEveryRecipient() throws Exception {
        // t3 is online and t4 is not, so both have every message saved but only t3 receives
        // frames.
        Client online = online("t3");
        PushSocketMessagesVo messages = new PushSocketMessagesVo();
        messages.setToUserIds(List.of("t3", "t4"));
        messages.setMessages(List.of(message("m1"), message("m2")));
        socketBizService.pushMsgList(messages);
        assertEquals("m1", online.next().getMsgBody());
        assertEquals("m2", online.next().getMsgBody());
        waitFor(() -> receipts("t4").equals(List.of("N", "N")));
        PushSocketMessageVo one = new PushSocketMessageVo();
        one.setToUserIds(List.of("t3"));
        one.setMessage(message("m3"));
        socketBizService.pushMsg(one);
        assertEquals("m3", online.next().getMsgBody());
        // t3 has four rows: hello from online, then m1, m2 and m3. Messages delivered live are
        // still saved with receipt N until answered.
        waitFor(() -> receipts("t3").equals(List.of("N", "N", "N", "N")));
        // Neither a blank recipient nor an empty message list saves anything, which the query
        // below checks.
        socketBizService.pushMsgList(" ", List.of(message("blank")));
        socketBizService.pushMsgList("t5", List.of());
        assertEquals(List.of(), jdbcTemplate.queryForList(
                "SELECT ID_ FROM IBPS_SOCKET_MESSAGE WHERE BODY_ = 'blank' OR TO_USER_ID_ = 't5'", String.class));
    }

    @Test
    void broadcastReachesEveryEmployee() throws Exception {
        // A bare message with no recipient list is saved for each configured employee, e1 and e2,
        // even though neither is connected.
        socketBizService.pushMsg(message("all"));
        waitFor(() -> jdbcTemplate.queryForList("SELECT TO_USER_ID_ FROM IBPS_SOCKET_MESSAGE WHERE BODY_ = 'all' ORDER BY 1",
                String.class).equals(List.of("e1", "e2")));
    }

    @Test
    void fileNoticeIsSavedAsFileAndSent() throws Exception {
        Client client = online("t6");
        SocketFilePo file = new SocketFilePo();
        file.setName("report.pdf");
        file.setType("pdf");
        file.setStorageId("s1");
        file.setCreateBy("admin");
        // The file is saved to IBPS_SOCKET_FILE for owner t6 with IS_DOWNLOAD_ N. It is also sent
        // and saved as a message whose type and custom type are file and whose body is the file
        // name.
        socketBizService.pushFileMsg("t6", List.of(file));
        IMData.MsgData data = client.next();
        assertEquals(List.of("file", "file", "report.pdf"), List.of(data.getMsgType(), data.getCustomType(), data.getMsgBody()));
        assertEquals("s1", data.getExpandOrThrow("storageId"));
        // The expand map carries the storage id and a duration of 5000, both as strings.
        assertEquals("5000", data.getExpandOrThrow("duration"));
        assertEquals("N", jdbcTemplate.queryForObject("SELECT IS_DOWNLOAD_ FROM IBPS_SOCKET_FILE WHERE OWNER_ID_ = 't6'", String.class));
        assertEquals(List.of("N"), receipts("t6"));
    }

    // Base message from admin; id, recipient and times are left unset.
    private static SocketMessagePo message(String body) {
        SocketMessagePo message = new SocketMessagePo();
        message.setFromUserId("admin");
        message.setType("notice");
        message.setCustomType("notice");
        message.setBody(body);
        return message;
    }

    // Receipt flags of a user's saved rows, oldest send time first. Comparing whole lists also
    // checks the row count.
    private List<String> receipts(String userId) {
        return jdbcTemplate.queryForList("SELECT IS_RECEIVE_ FROM IBPS_SOCKET_MESSAGE WHERE TO_USER_ID_ = ? ORDER BY SEND_TIME_",
                String.class, userId);
    }

    // Polls up to 50 times at 100 ms intervals, about five seconds, then checks once more so that
    // a timeout fails the test.
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    // connected once the saved message pushed on connect has arrived: the channel is bound
    private Client online(String userId) throws Exception {
        socketBizService.pushMsgList(userId, List.of(message("hello")));
        waitFor(() -> receipts(userId).equals(List.of("N")));
        Client client = connect(socketBizService.getToken(userId));
        assertEquals("hello", client.next().getMsgBody());
        return client;
    }

    private static int closeCode(String token) throws Exception {
        // Waits up to five seconds for the server's close and returns its status code; a
        // TimeoutException is thrown if none arrives.
        return connect(token).closed.get(5, TimeUnit.SECONDS);
    }

    private static Client connect(String token) {
        Client client = new Client();
        // join blocks until the handshake completes. A refused token still completes it, because
        // WebSocketServer closes only afterwards.
        client.webSocket = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://localhost:19099/ws?token=" + token), client).join();
        return client;
    }

    /** A WebSocket client that keeps the frames it receives and its close code. */
    private static class Client implements WebSocket.Listener {
        /**
         * One entry per complete binary message, ready for next to take.
         */
        private final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        private final CompletableFuture<Integer> closed = new CompletableFuture<>();
        /**
         * Collects the parts of one message until the part marked last arrives.
         */
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        private WebSocket webSocket;

        @Override
        public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            buffer.writeBytes(bytes);
            if (last) {
                frames.add(buffer.toByteArray());
                buffer.reset();
            }
            // Asks for the next message; without this request the listener receives no further
            // callbacks.
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            // Completes the future that closeCode waits on.
            closed.complete(statusCode);
            return null;
        }

        IMData.MsgData next() throws Exception {
            // Waits up to five seconds for the next complete message, fails if none arrives, and
            // requires a MSG_PARAM frame.
            byte[] frame = frames.poll(5, TimeUnit.SECONDS);
            assertNotNull(frame);
            IMData data = IMData.parseFrom(frame);
            assertEquals("MSG_PARAM", data.getDataType());
            return data.getMsgData();
        }
    }
}
