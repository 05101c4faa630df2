package com.taldelor.live.core.socketIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.taldelor.live.Wait;
import com.taldelor.live.core.socketIO.packet.BaseSocketACK;
import com.taldelor.live.core.socketIO.packet.BaseSocketNotify;
import com.taldelor.live.core.socketIO.packet.BaseSocketReq;
import com.taldelor.live.core.socketIO.packet.LoginAck;
import com.taldelor.live.core.socketIO.packet.LoginReq;
import com.taldelor.live.core.socketIO.packet.PacketFactory;
import com.taldelor.live.core.socketIO.packet.ReceiveMsgNotify;
import com.taldelor.live.core.socketIO.packet.SendMsgReq;
import com.taldelor.live.standin.StandInPlatformServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SocketIOClientTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own server and
     * client list.
     */
    private final StandInPlatformServer server = new StandInPlatformServer();
    /**
     * Only clients made through connect are added here; clients a test builds directly are not
     * disconnected by tearDown.
     */
    private final List<SocketIOClient> clients = new ArrayList<SocketIOClient>();

    /** Records the listener calls of one client. */
    private static class Recorder implements SocketIOClient.Listener {
        /**
         * Listener calls are kept as short names in arrival order, and the tests look them up with
         * get, indexOf or contains; notifies are kept apart so they never shift those indexes.
         */
        final List<String> events = new ArrayList<String>();
        final List<BaseSocketNotify> notifies = new ArrayList<BaseSocketNotify>();

        public void onForceLogout(SocketIOClient client) { events.add("forceLogout"); }
        public void onReceiveNotify(SocketIOClient client, BaseSocketNotify notify) { notifies.add(notify); }
        public void onConnected(SocketIOClient client) { events.add("connected"); }
        public void onConnectFailed(SocketIOClient client) { events.add("connectFailed"); }
        public void onReconnecting(SocketIOClient client) { events.add("reconnecting"); }
        public void onReconnectError(SocketIOClient client, String error) { events.add("reconnectError"); }
        public void onDisconnected(SocketIOClient client, String error) { events.add("disconnected"); }
    }

    /** The answer to one packet. */
    private static class Answer<T> implements SocketIOClient.SocketClientCallback<T> {
        /**
         * On failure resp stays null, and on success code stays 0; done is the flag emit waits on.
         */
        T resp;
        int code;
        boolean done;

        public void onSuccess(SocketIOClient client, T resp) {
            this.resp = resp;
            done = true;
        }

        public void onFailure(SocketIOClient client, int code, String message) {
            this.code = code;
            done = true;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Each token maps to an account id and a name: logging in with "token-a" gives u1 and
        // Alice, and u2 is the id used to address Bob.
        server.addAccount("token-a", "u1", "Alice");
        server.addAccount("token-b", "u2", "Bob");
        server.start();
    }

    @After
    public void tearDown() {
        // Clients are disconnected before the server stops, so none of them sees the server close
        // and starts the reconnect sequence that the server-closed test records.
        for (SocketIOClient client : clients) {
            client.disconnect();
        }
        server.stop();
    }

    /**
     * Returns after any first listener event, which can be "connected" or "connectFailed"; callers
     * tell which by reading events.get(0).
     */
    private SocketIOClient connect(String url, final Recorder recorder) throws Exception {
        final SocketIOClient client = new SocketIOClient(url);
        clients.add(client);
        client.setListener(recorder);
        client.connect();
        // The condition runs between Wait's idle steps on the main looper, which is where the
        // client's listener calls are expected to run.
        Wait.until("a connect outcome", new Callable<Boolean>() {
            public Boolean call() {
                return !recorder.events.isEmpty();
            }
        });
        return client;
    }

    /**
     * The type T ties the answer to the request's ack type, so a LoginReq gives an
     * Answer<LoginAck> whose resp can be read as a LoginAck.
     */
    private <T extends BaseSocketACK> Answer<T> emit(SocketIOClient client, BaseSocketReq<T> request)
            throws Exception {
        final Answer<T> answer = new Answer<T>();
        client.emitPacket(request, answer);
        Wait.until("the ack", new Callable<Boolean>() {
            public Boolean call() {
                return answer.done;
            }
        });
        return answer;
    }

    private static LoginReq login(String token) {
        LoginReq req = new LoginReq();
        req.token = token;
        return req;
    }

    @Test
    public void connectsLogsInWithIndexedPacketsAndKeepsAlive() throws Exception {
        Recorder recorder = new Recorder();
        SocketIOClient client = connect(server.getSocketUrl(), recorder);
        assertEquals("connected", recorder.events.get(0));
        assertEquals(SocketIOClient.State.Connected, client.getState());

        Answer<LoginAck> first = emit(client, login("token-a"));
        assertEquals("u1", first.resp.getAccount());
        assertEquals(1, first.resp.optInt("index"));
        assertEquals(2, emit(client, login("token-a")).resp.optInt("index"));

        // Moves the main looper's clock 30 seconds ahead in one step, so a keep-alive scheduled on
        // it comes due; Wait then gives the network thread time to deliver exactly one keep-alive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Wait.until("a keep-alive", new Callable<Boolean>() {
            public Boolean call() {
                return server.getKeepAliveCount() == 1;
            }
        });

        client.disconnect();
        // disconnect sets the Closed state before returning, so the check needs no wait.
        assertEquals(SocketIOClient.State.Closed, client.getState());
    }

    @Test
    public void aClientDisconnectedRightAfterItConnectsTellsItsListenerNothing() throws Exception {
        Recorder recorder = new Recorder();
        SocketIOClient client = new SocketIOClient(server.getSocketUrl());
        client.setListener(recorder);
        client.connect();
        // the main looper stays still, so the connected notice waits on it
        for (int i = 0; i < 1500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            // Checks real time for up to 1500 × 10 ms = 15 s until the looper has a queued
            // message, meaning the connected notice has been posted but has not run.
            Thread.sleep(10);
        }
        assertEquals(SocketIOClient.State.Connected, client.getState());

        client.disconnect();
        // Runs everything queued, including the posted connected notice; the recorder must still
        // be empty, so a notice posted before disconnect does not reach the listener.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(recorder.events.isEmpty());
    }

    @Test
    public void aClientTheServerClosedTellsItsListenerAllThatHappenedInOrder() throws Exception {
        Recorder recorder = new Recorder();
        SocketIOClient client = connect(server.getSocketUrl(), recorder);

        server.stop();
        // the main looper stays still until the first reconnect attempt has failed
        for (int i = 0; i < 1500 && client.getState() == SocketIOClient.State.Connected; i++) {
            // Waits up to 15 s of real time for the state to leave Connected, without running the
            // looper, so the listener calls queue up on it.
            Thread.sleep(10);
        }
        // A fixed real-time pause during which the first reconnect attempt fails, as the comment
        // above says, before any queued call is delivered.
        Thread.sleep(3000);
        shadowOf(Looper.getMainLooper()).idle();

        List<String> events = recorder.events;
        // The index must be above 0 because connect has already put "connected" at index 0.
        assertTrue(events.toString(), events.indexOf("disconnected") > 0);
        // indexOf takes the first occurrence of each name, so repeated reconnect tries do not
        // change the order being checked.
        assertTrue(events.toString(), events.indexOf("reconnecting") > events.indexOf("disconnected"));
        assertTrue(events.toString(), events.indexOf("reconnectError") > events.indexOf("reconnecting"));
    }

    @Test
    public void aClientTheServerDisconnectedConnectsAgainWhenAsked() throws Exception {
        final Recorder recorder = new Recorder();
        final SocketIOClient client = connect(server.getSocketUrl(), recorder);
        server.disconnectClients();
        Wait.until("the disconnect", new Callable<Boolean>() {
            public Boolean call() {
                return recorder.events.contains("disconnected");
            }
        });

        // The same client object is connected again after the server dropped it, and its last
        // event must be "connected".
        client.connect();
        Wait.until("connected again", new Callable<Boolean>() {
            public Boolean call() {
                return client.getState() == SocketIOClient.State.Connected;
            }
        });
        assertEquals("connected", recorder.events.get(recorder.events.size() - 1));
    }

    @Test
    public void aRefusedPacketFailsWithTheAcksCode() throws Exception {
        SocketIOClient client = connect(server.getSocketUrl(), new Recorder());

        // "stolen" is not a registered token, so the login is refused: the failure callback gets
        // the ack's code 401 and resp stays null.
        Answer<LoginAck> answer = emit(client, login("stolen"));
        assertNull(answer.resp);
        assertEquals(401, answer.code);
    }

    @Test
    public void packetsBeforeConnectFailWithSocketNotInit() throws Exception {
        SocketIOClient client = new SocketIOClient(server.getSocketUrl());

        Answer<LoginAck> answer = emit(client, login("token-a"));
        // connect() is never called here, so the packet fails with the SOCKET_NOT_INIT code
        // instead of being sent.
        assertEquals(SocketIOClient.SOCKET_NOT_INIT, answer.code);
    }

    @Test
    public void aConnectFailureTellsTheListener() throws Exception {
        int closedPort;
        // Binding to port 0 picks a free port, and the probe is closed at the end of the try
        // block, so nothing is expected to listen there when the client connects.
        try (ServerSocket probe = new ServerSocket(0)) {
            closedPort = probe.getLocalPort();
        }
        Recorder recorder = new Recorder();
        connect("http://127.0.0.1:" + closedPort, recorder);

        assertEquals("connectFailed", recorder.events.get(0));
    }

    @Test
    public void aMessageReachesItsRecipientAsANotify() throws Exception {
        // Registers 2002 as a cmd parsed into ReceiveMsgNotify; the cast further down depends on
        // this mapping.
        PacketFactory.addNotifyPacketMapping(2002, ReceiveMsgNotify.class);
        SocketIOClient alice = connect(server.getSocketUrl(), new Recorder());
        final Recorder bobs = new Recorder();
        SocketIOClient bob = connect(server.getSocketUrl(), bobs);
        // Both clients log in first: the sender is named in the notify by its login (u1, Alice),
        // and the recipient is addressed by account id u2.
        emit(alice, login("token-a"));
        emit(bob, login("token-b"));

        SendMsgReq msg = new SendMsgReq();
        msg.setRecvId("u2");
        msg.setExtra("{\"event\":101}");
        msg.setText("");
        msg.setType(3);
        // This "code" is a field of the ack body and is separate from the Answer's failure code.
        assertEquals(200, emit(alice, msg).resp.optInt("code"));
        Wait.until("the notify", new Callable<Boolean>() {
            public Boolean call() {
                return !bobs.notifies.isEmpty();
            }
        });

        ReceiveMsgNotify notify = (ReceiveMsgNotify) bobs.notifies.get(0);
        assertEquals("u1", notify.getSendId());
        assertEquals("Alice", notify.getSendName());
        // The extra string passes through to the recipient unchanged.
        assertEquals("{\"event\":101}", notify.getExtra());
    }

    @Test
    public void aForceLogoutDisconnectsAndTellsTheListener() throws Exception {
        final Recorder recorder = new Recorder();
        SocketIOClient client = connect(server.getSocketUrl(), recorder);

        // A notify with cmd 1002 pushed by the server makes the client close and call
        // onForceLogout, and the notify never reaches onReceiveNotify.
        server.pushNotify(new JSONObject().put("cmd", 1002));
        Wait.until("the force logout", new Callable<Boolean>() {
            public Boolean call() {
                return recorder.events.contains("forceLogout");
            }
        });
        assertEquals(SocketIOClient.State.Closed, client.getState());
        assertTrue(recorder.notifies.isEmpty());
    }

    @Test
    public void emptyNonBase64AndNonJsonMessagesAreIgnored() throws Exception {
        Recorder recorder = new Recorder();
        SocketIOClient client = new SocketIOClient(server.getSocketUrl());
        client.setListener(recorder);

        SocketIOClient.handleMessage(client, "");
        SocketIOClient.handleMessage(client, "not base64!");
        SocketIOClient.handleMessage(client, Base64.encodeToString("not json".getBytes("UTF-8"), 0));
        // The last input is valid base64 JSON, and its cmd 9 has no mapping, yet it is still
        // delivered as a plain BaseSocketNotify.
        SocketIOClient.handleMessage(client, Base64.encodeToString("{\"cmd\":9}".getBytes("UTF-8"), 0));
        // Notifies reach the listener through the main looper, so it is run before the counts are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, recorder.notifies.size());
        assertEquals(9, recorder.notifies.get(0).optInt("cmd"));
    }
}
