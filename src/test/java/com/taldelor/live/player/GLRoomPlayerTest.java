package com.taldelor.live.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.taldelor.live.Wait;
import com.taldelor.live.core.GLConfig;
import com.taldelor.live.core.GLRoomSession;
import com.taldelor.live.core.model.AuthToken;
import com.taldelor.live.core.socketIO.SocketIOClient;
import com.taldelor.live.core.socketIO.packet.BaseSocketACK;
import com.taldelor.live.core.socketIO.packet.BaseSocketNotify;
import com.taldelor.live.core.socketIO.packet.LoginAck;
import com.taldelor.live.core.socketIO.packet.LoginReq;
import com.taldelor.live.core.socketIO.packet.ReceiveMsgNotify;
import com.taldelor.live.core.socketIO.packet.SendMsgReq;
import com.taldelor.live.core.utils.NGBManager;
import com.taldelor.live.standin.StandInPlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class GLRoomPlayerTest {

    private static final String ROOM = "room1";

    private final StandInPlatformServer server = new StandInPlatformServer();
    private final Recorder recorder = new Recorder();
    private GLRoomPlayer player;
    private Host host;

    /** The app's listener: records each call. */
    private static class Recorder implements GLRoomPlayer.Listener {
        /**
         * A copy-on-write list lets count iterate on the test thread while listener calls from
         * other threads may append to it.
         */
        final List<String> events = new CopyOnWriteArrayList<String>();

        public void onPlayerConnected(GLPlayer player) { events.add("connected"); }
        public void onPlayerDisconnected(GLPlayer player) { events.add("disconnected"); }
        public void onPlayerReconnecting(GLPlayer player) { events.add("reconnecting"); }
        public void onPlayerError(GLPlayer player, int errorCode) { events.add("error:" + errorCode); }
        public void onPlayerStatusUpdate(GLPlayer player) { events.add("status"); }
        public void onLiveStateChanged(GLRoomPlayer player, GLRoomPlayer.LiveState state) { events.add("live:" + state); }
        public void onPConnectEventInviteCallback(GLPlayer player, String userId, String userNickName) {
            events.add("invite:" + userId + ":" + userNickName);
        }
        public void onPConnectSentAcceptEventCallback(int code) { events.add("acceptSent:" + code); }
        public void onPConnectEventEndCallback() { events.add("end"); }

        /**
         * Counts exact matches, so "connected" after one reconnect counts 2.
         */
        int count(String event) {
            return Collections.frequency(events, event);
        }
    }

    /** The inviting host's socket: records the messages it gets. */
    private static class Host extends SocketIOClient implements SocketIOClient.Listener {
        final List<String> extras = new CopyOnWriteArrayList<String>();
        boolean connected;

        Host(String url) {
            super(url);
            setListener(this);
        }

        public void onReceiveNotify(SocketIOClient client, BaseSocketNotify notify) {
            extras.add(((ReceiveMsgNotify) notify).getExtra());
        }
        public void onConnected(SocketIOClient client) { connected = true; }
        public void onForceLogout(SocketIOClient client) { }
        public void onConnectFailed(SocketIOClient client) { }
        public void onReconnecting(SocketIOClient client) { }
        public void onReconnectError(SocketIOClient client, String error) { }
        public void onDisconnected(SocketIOClient client, String error) { }
    }

    @Before
    public void setUp() throws Exception {
        server.addAccount("viewer-token", "u9", "Viewer");
        server.addAccount("host-token", "u1", "Host");
        // The second argument is the number of lines the room offers.
        server.addRoom(ROOM, 2);
        server.addRoom("one-line", 1);
        server.addRoom("no-lines", 0);
        server.start();
        System.setProperty(GLConfig.PLATFORM_PROPERTY, server.getHttpUrl());
        System.setProperty(NGBManager.RESOLVER_PROPERTY, server.getHttpUrl() + "/cdn");
        player = new GLRoomPlayer(session(ROOM));
        player.setListener(recorder);
    }

    @After
    public void tearDown() {
        player.release();
        if (host != null) {
            host.disconnect();
        }
        System.clearProperty(GLConfig.PLATFORM_PROPERTY);
        System.clearProperty(NGBManager.RESOLVER_PROPERTY);
        server.stop();
    }

    private static GLRoomSession session(String room) {
        // Sessions log in with the viewer token, which maps to account u9.
        return new GLRoomSession(room, new AuthToken("viewer-token", 1));
    }

    private String streamUrl(int line, String quality) {
        return "http://line" + line + ".s" + server.getHttpUrl().replaceAll(".*:", "")
                + ".cdn.test/live/" + ROOM + "/" + quality + ".flv";
    }

    private void waitFor(final String event, final int times) throws Exception {
        Wait.until(event + " x" + times, new Callable<Boolean>() {
            public Boolean call() {
                // Uses >= so extra occurrences recorded before the check do not make the wait
                // miss.
                return recorder.count(event) >= times;
            }
        });
    }

    private void waitFor(String event) throws Exception {
        waitFor(event, 1);
    }

    private void playLive(VideoQuality quality) throws Exception {
        // The room is set live before play, so the first live check finds it started.
        server.setLive(ROOM, true);
        assertTrue(player.play(quality));
        waitFor("connected");
    }

    @Test
    public void glPlayerStopsWith401WhenTheLicenceIsRefused() throws Exception {
        server.setLive(ROOM, true);
        // A player made straight from a stream URL is expected to have its licence refused with
        // 401 and to go to STOPPED.
        GLPlayer plain = new GLPlayer(streamUrl(0, "original"));
        plain.setListener(recorder);

        assertTrue(plain.play());
        waitFor("error:401");
        assertEquals(GLPlayer.PlayState.STOPPED, plain.state);

        // a platform that can't be reached refuses the licence as well
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty(GLConfig.PLATFORM_PROPERTY, "http://127.0.0.1:" + closed.getLocalPort());
        }
        assertTrue(plain.play());
        waitFor("error:401", 2);
        assertEquals(GLPlayer.PlayState.STOPPED, plain.state);
        // This player is not the one tearDown releases, so it is released here.
        plain.release();
    }

    @Test
    public void playsThroughTheCdnLogsInForStatisticsAndReconnectsAfterAStall() throws Exception {
        // the first start asks for the next line of the session, which starts on line 0
        playLive(VideoQuality.High);
        assertEquals(streamUrl(1, "high"), player.getUrl());
        waitFor("status");
        // getAccount being u9 shows the player's socket login with the viewer token, and a
        // positive bitrate shows stream data is arriving.
        Wait.until("the statistics login and the bitrate", new Callable<Boolean>() {
            public Boolean call() {
                return "u9".equals(player.getAccount()) && player.getBps() > 0;
            }
        });

        // Stalled streams make the player report -102, reconnect, and come back on the same line
        // and quality.
        server.stallStreams(ROOM);
        waitFor("error:-102");
        waitFor("reconnecting");
        waitFor("connected", 2);
        assertEquals(streamUrl(1, "high"), player.getUrl());
    }

    @Test
    public void onStopHoldsTheStreamAndOnResumeReconnects() throws Exception {
        // an onStop while the live state is still asked for holds the stream from opening
        server.setLive(ROOM, true);
        assertTrue(player.play(VideoQuality.Original));
        // onStop comes right after play, while the live state request is still pending.
        player.onStop();
        Wait.until("the play url", new Callable<Boolean>() {
            public Boolean call() {
                return player.getUrl() != null;
            }
        });
        // Gives 2 s of looper time and about 1 s of real time in which no connect may happen while
        // the stream is held.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertEquals(0, recorder.count("connected"));
        player.onResume();
        waitFor("connected");

        player.onStop();
        // onStop on a playing player clears isPlay before returning.
        assertFalse(player.isPlay);
        player.onResume();
        waitFor("connected", 2);
        // A stop and resume do not change the live state the player has already reported.
        assertEquals(GLRoomPlayer.LiveState.STARTING, player.getLiveState());
    }

    @Test
    public void anInvalidSessionIsRefusedWith401() throws Exception {
        player.setRoomSession(new GLRoomSession(ROOM, null));

        // A session without a token is refused by play itself, which returns false, and 401 is
        // still reported to the listener.
        assertFalse(player.play(VideoQuality.Original));
        waitFor("error:401");
    }

    @Test
    public void aRoomNotLiveIsPolledUntilItStartsAndItsStopIsReported() throws Exception {
        assertTrue(player.play(VideoQuality.Original));
        // A room that is not live gives -104 and does not connect; the player keeps polling, so
        // setting it live later brings live:STARTING and then a connect.
        waitFor("error:-104");
        assertEquals(0, recorder.count("connected"));

        server.setLive(ROOM, true);
        waitFor("live:STARTING");
        waitFor("connected");

        server.setLive(ROOM, false);
        waitFor("live:STOPPED");
        assertEquals(GLRoomPlayer.LiveState.STOPPED, player.getLiveState());
    }

    @Test
    public void liveStateAndUrlFailuresAreReported() throws Exception {
        player.setRoomSession(session("no-such-room"));
        assertTrue(player.play(VideoQuality.Original));
        // An unknown room fails the live-state request with -101; stop ends that attempt before
        // the session is changed.
        waitFor("error:-101");
        player.stop();
        // This token on a live room is expected to fail the URL request, which also reports -101.
        player.setRoomSession(new GLRoomSession(ROOM, new AuthToken("tok-nobody-404", 1)));
        server.setLive(ROOM, true);
        assertTrue(player.play(VideoQuality.Original));
        waitFor("error:-101", 2);

        player.stop();
        player.setRoomSession(session("no-lines"));
        server.setLive("no-lines", true);
        assertTrue(player.play(VideoQuality.Original));
        // A live room with no lines gives -103 and never connects.
        waitFor("error:-103");
        assertEquals(0, recorder.count("connected"));
    }

    @Test
    public void qualitiesAndLinesSwitchWhatPlays() throws Exception {
        player.setVideoQuality(VideoQuality.High);
        // A quality set before play is not kept: getVideoQuality stays null.
        assertNull(player.getVideoQuality());
        playLive(VideoQuality.Original);
        assertEquals(Arrays.asList(VideoQuality.Original, VideoQuality.High, VideoQuality.Medium,
                VideoQuality.Low), player.getAvailableVideoQualities());

        player.setVideoQuality(VideoQuality.Low);
        waitFor("connected", 2);
        assertEquals(VideoQuality.Low, player.getVideoQuality());
        assertEquals(streamUrl(1, "low"), player.getUrl());

        assertTrue(player.switchToNextPlayUrl());
        waitFor("connected", 3);
        assertEquals(streamUrl(0, "original"), player.getUrl());

        // after stop() no quality has a url to play
        player.stop();
        player.setVideoQuality(VideoQuality.High);
        // After stop, setting a quality does not start playback, and the state stays STOPPED.
        assertEquals(GLPlayer.PlayState.STOPPED, player.state);
    }

    @Test
    public void aSingleLineCannotBeSwitched() throws Exception {
        player.setRoomSession(session("one-line"));
        server.setLive("one-line", true);
        assertTrue(player.play(VideoQuality.Original));
        waitFor("connected");

        // With one line there is no next URL, so the switch returns false.
        assertFalse(player.switchToNextPlayUrl());
    }

    @Test
    public void aLineThatFailsToLoadIsLeftForTheNext() throws Exception {
        server.setLineDown(ROOM, 1, true);

        playLive(VideoQuality.Medium);
        assertEquals("error:-102", recorder.events.get(0));
        assertEquals(streamUrl(0, "medium"), player.getUrl());
    }

    /**
     * Opens the host socket on the room and, on the first check after onConnected, sends the login
     * once; the array flag stops later checks from sending it again, and Wait returns without
     * waiting for the ack.
     */
    private void connectHost() throws Exception {
        host = new Host(server.getSocketUrl() + "?room=" + ROOM);
        host.connect();
        final LoginReq login = new LoginReq();
        login.token = "host-token";
        final boolean[] loggedIn = {false};
        Wait.until("the host", new Callable<Boolean>() {
            public Boolean call() {
                if (host.connected && !loggedIn[0]) {
                    loggedIn[0] = true;
                    host.emitPacket(login, null);
                }
                return loggedIn[0];
            }
        });
    }

    /**
     * Sends an event message to u9 and waits for its ack; the failure callback does nothing, so a
     * refused send ends in Wait's timeout.
     */
    private void hostSends(int event) throws Exception {
        SendMsgReq msg = new SendMsgReq();
        msg.setRecvId("u9");
        msg.setExtra("{\"event\":" + event + "}");
        msg.setText("");
        msg.setType(3);
        final boolean[] acked = {false};
        host.emitPacket(msg, new SocketIOClient.SocketClientCallback<BaseSocketACK>() {
            public void onSuccess(SocketIOClient client, BaseSocketACK resp) { acked[0] = true; }
            public void onFailure(SocketIOClient client, int code, String message) { }
        });
        Wait.until("the host's message", new Callable<Boolean>() {
            public Boolean call() {
                return acked[0];
            }
        });
    }

    private void waitForHostToGet(final String extra) throws Exception {
        Wait.until(extra, new Callable<Boolean>() {
            public Boolean call() {
                return host.extras.contains(extra);
            }
        });
    }

    @Test
    public void coHostInvitationsAreAnsweredToTheInviter() throws Exception {
        playLive(VideoQuality.Original);
        // Waits for the player's socket login as u9, the account the host's messages go to.
        Wait.until("the statistics login", new Callable<Boolean>() {
            public Boolean call() {
                return "u9".equals(player.getAccount());
            }
        });
        connectHost();

        // A 104 sent before any invitation must not produce "end"; the 101 that follows brings an
        // invite naming the host's id and name.
        hostSends(104);
        hostSends(101);
        waitFor("invite:u1:Host");
        assertEquals(0, recorder.count("end"));

        player.acceptInvitation();
        // Accepting sends event 102 back to the host, and the player reports the send's code 200.
        waitForHostToGet("{\"event\":102}");
        waitFor("acceptSent:200");
        // Once an invitation has been accepted, a 104 from the host ends it.
        hostSends(104);
        waitFor("end");

        player.endPeerConnection();
        // endPeerConnection sends 104 to the host; a new invitation and a deny then send 103.
        waitForHostToGet("{\"event\":104}");
        hostSends(101);
        waitFor("invite:u1:Host", 2);
        player.denyInvitation();
        waitForHostToGet("{\"event\":103}");
    }
}
