/*
 * Plays a live room for a viewer and handles peer-connection invitations that arrive over the
 * room's socket. play() first asks for the live state, over the socket when one is available and
 * otherwise through the room session. If the room is live it fetches per-quality play URLs from
 * the session and starts the base player. If not, it polls every five seconds on a main-looper
 * handler until the state flips. The fields playUrl, cdnCount, reachableUrls and the quality map
 * link the URL fetch, quality switching and doReconnect's CDN choice. Asynchronous replies check
 * the play state and the session captured at request time, so results that arrive after stop or a
 * session change are dropped. Invite, accept, deny and end events travel as JSON in the extra
 * field of socket messages, and currentInviter ties incoming invites to the replies sent back.
 */
package com.taldelor.live.player;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.taldelor.live.core.GLRoomSession;
import com.taldelor.live.core.model.LiveContext;
import com.taldelor.live.core.model.VideoQualityUrl;
import com.taldelor.live.core.model.VideoUrl;
import com.taldelor.live.core.socketIO.SocketIOClient;
import com.taldelor.live.core.socketIO.packet.BaseSocketNotify;
import com.taldelor.live.core.socketIO.packet.PacketFactory;
import com.taldelor.live.core.socketIO.packet.ReceiveMsgNotify;
import com.taldelor.live.core.socketIO.packet.SendMsgReq;
import com.taldelor.live.core.utils.LogUtil;
import com.taldelor.live.player.packet.AckCallback;
import com.taldelor.live.player.packet.Ack;
import com.taldelor.live.player.packet.EventAck;
import com.taldelor.live.player.packet.GetLiveStateReq;
import com.taldelor.live.player.nativelib.TaldelorNotLivePlayingException;
import com.taldelor.live.player.nativelib.datasource.TaldelorLiveDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 直播间播放器。用于观众播放直播间。
 */

public class GLRoomPlayer extends GLPlayer {
    private static final String TAG = GLRoomPlayer.class.getName();

    static {
        // Runs once at class load and maps notify type 2002 to ReceiveMsgNotify. Without it,
        // onReceiveNotifyInternal would not receive the instances it checks for, and
        // peer-connection events would not reach the listener.
        PacketFactory.addNotifyPacketMapping(2002, ReceiveMsgNotify.class);
    }

    /**
     * 直播状态
     */
    public enum LiveState {
        /**
         * 开播中
         */
        STARTING, // 开播
        /**
         * 没有开播
         */
        STOPPED // 关播
    }

    /**
     * Message codes handled by PlayerHandler: the refresh code triggers a live-state request, and
     * the timeout code stops the player and reconnects.
     */
    private static final int MESSAGE_REFRESH_LIVE_STATE = 0x20;    // 刷新直播状态
    private static final int MESSAGE_TIMEOUT = 0x21; // 播放超时

    /**
     * 请求直播间状态的回调
     */
    interface LiveStateCallback {
        /**
         * 获取到直播状态
         *
         * @param code  http请求code
         * @param state 直播状态，返回的code不是200时无意义
         */
        void onLiveStateReceived(int code, LiveState state);
    }

    /**
     * 直播间播放回调
     */
    public interface Listener extends GLPlayer.Listener {
        /**
         * 直播状态有变化
         *
         * @param player 播放器
         * @param state  新的直播状态
         */
        void onLiveStateChanged(GLRoomPlayer player, LiveState state);

        /**
         * Fired for event 101 with the sender's id and name; that sender also becomes
         * currentInviter.
         */
        void onPConnectEventInviteCallback(GLPlayer player, String userId, String userNickName);

        /**
         * Receives the ack code from acceptInvitation: 200 when the socket emit succeeded,
         * otherwise the socket's failure code.
         */
        void onPConnectSentAcceptEventCallback(int code);

        /**
         * Fired for event 104 only while an inviter is recorded.
         */
        void onPConnectEventEndCallback();
    }

    private Listener roomListener;

    @Override
    public void setListener(GLPlayer.Listener listener) {
        // The cast requires a GLRoomPlayer.Listener; a plain GLPlayer.Listener throws
        // ClassCastException here, while null is stored as is.
        this.roomListener = (Listener) listener;
    }

    @Override
    protected Listener getListener() {
        return roomListener;
    }

    /**
     * Null until the first state reply and again after stop(). setLiveState compares against this
     * previous value to detect transitions, so a change from null fires no callback.
     */
    private LiveState liveState;    // 直播状态

    private VideoQuality videoQuality;

    private List<VideoQuality> availableVideoQualities;

    /**
     * Maps each quality offered by the current CDN to its play URL; it is rebuilt on each URL
     * fetch and read by setVideoQuality.
     */
    private Map<VideoQuality, String> videoQualityStringMap;

    /**
     * Number of CDNs in the last URL reply. A value above 1 allows switching to another CDN, and
     * stop() resets it to 0 so no switching happens before a fresh fetch.
     */
    private int cdnCount;

    private int index;

    private boolean autoSwitchPlayUrl;  // 是否在没法连接的时候自动换地址

    private int connectTimeout; // 播放超时时间

    /**
     * Play URLs that have produced a data source; doReconnect retries a URL in this set instead of
     * switching CDN.
     */
    private Set<String> reachableUrls;

    /**
     * Quality requested in play(). It is applied when the URL list arrives if offered there;
     * otherwise the first available quality is used.
     */
    private VideoQuality presetVideoQuality;

    /**
     * Bound to the main looper, so polling and timeout messages are handled on the main thread.
     */
    Handler handler = new PlayerHandler(Looper.getMainLooper());

    @Override
    public void setUrl(String url) {
        // Play URLs are chosen from the room session per quality and CDN, so setting one directly
        // is refused.
        throw new UnsupportedOperationException("不能设置url");
    }

    /**
     * 进入直播间
     *
     * @param quality 画质等级
     * @return true 成功进入直播间；false 已经处于播放状态或没有有效的session
     */
    public boolean play(VideoQuality quality) {
        // A second play while playing is a no-op returning false. A missing or invalid session
        // posts error 401 before anything is reset.
        if (state == PlayState.PLAYING) {
            return false;
        } else if (roomSession == null || !roomSession.isValid()) {
            postError(401);
            return false;
        }
        // stop() clears the previous URL, qualities, pending messages and live state before the
        // base _play() and the new state request.
        stop();
        GLRoomPlayer player = this;
        _play();
        // Stored before the request so the URL callback can pick this quality once the URL list is
        // known.
        presetVideoQuality = quality;
        requestLiveState(new LiveStateCallback() {
            // Captures the session current at request time; a reply is applied only while still
            // playing and with this same session, so a late reply for an earlier session is
            // ignored.
            private GLRoomSession requestSession = roomSession;

            @Override
            public void onLiveStateReceived(int code, LiveState state) {
                if (player.state == PlayState.STOPPED) {
                    return;
                }
                // A failed state request stops the player with error -101 and schedules no
                // polling, so the caller must call play again.
                if (code != 200) {
                    LogUtil.error(TAG, "get live state failed");
                    stopPlayer();
                    postError(-101);
                } else {
                    if (player.state == PlayState.PLAYING && requestSession.equals(roomSession)) {
                        LogUtil.error(TAG, "live state is " + state);
                        setLiveState(state);
                        // Not live: error -104 is posted and a poll is scheduled in 5000 ms. When
                        // a later poll reports STARTING, setLiveState sees STOPPED→STARTING and
                        // onLiveStart starts playback.
                        if (liveState == LiveState.STOPPED) {
                            stopPlayer();
                            postError(-104);
                            postRefreshLiveState(false);
                        } else {
                            // Live on first reply: liveState went from null, so setLiveState fired
                            // no transition and playback is started here directly.
                            tryToStartPlayer();
                        }
                    }
                }
            }
        });
        return true;
    }

    /**
     * 进入直播间
     *
     * @return true 成功进入直播间；false 已经处于播放状态或没有有效的session
     */
    @Override
    public boolean play() {
        // Defaults to Original quality.
        return play(VideoQuality.Original);
    }

    /**
     * 停止播放。
     */
    @Override
    public void stop() {
        // Base stop runs first; then every pending handler message (refresh and timeout) is
        // dropped.
        super.stop();
        liveState = null;
        // 停止定时器
        handler.removeCallbacksAndMessages(null);
        stopRefreshLiveState();
        reachableUrls.clear();
        videoQualityStringMap.clear();
        cdnCount = 0;
        if (availableVideoQualities != null) {
            availableVideoQualities.clear();
            availableVideoQualities = null;
        }
        // A null playUrl makes the next tryToStartPlayer fetch a fresh URL set instead of reusing
        // the old one.
        playUrl = null;
    }

    /**
     * 释放所有资源
     */
    @Override
    public void release() {
        // Base release runs first; then the quality, session, collections and handler are cleared
        // and the handler's pending messages removed.
        super.release();
        setVideoQuality(null);
        setRoomSession(null);
        if (reachableUrls != null) {
            reachableUrls.clear();
            reachableUrls = null;
        }
        if (availableVideoQualities != null) {
            availableVideoQualities.clear();
            availableVideoQualities = null;
        }
        if (videoQualityStringMap != null) {
            videoQualityStringMap.clear();
            videoQualityStringMap = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public void onResume() {
        // Reconnects on resume only when the last known state is live; when stopped or unknown,
        // polling or play() handles startup.
        isPaused = false;
        if (liveState == LiveState.STARTING) {
            tryReconnect(true);
        }
    }

    /**
     * 创建播放器实例
     *
     * @param session 该播放器所属的直播间
     */
    public GLRoomPlayer(GLRoomSession session) {
        // The base player gets no URL because URLs come from the session; the session is also
        // given to the statistics manager. Defaults: automatic CDN switching on, a timeout value
        // of 10.
        super(null);
        setRoomSession(session);
        mStatisticManager.setRoomSession(session);

        autoSwitchPlayUrl = true;
        connectTimeout = 10;
        reachableUrls = new HashSet<>();
        videoQualityStringMap = new HashMap<>();
    }

    /**
     * 获取直播状态
     *
     * @return 直播状态，如果是null说明还未请求到直播状态
     */
    public LiveState getLiveState() {
        return liveState;
    }

    @Override
    protected void doReconnect() {
        // The listener hears about the reconnect before the URL is changed or retried.
        if (getListener() != null) {
            getListener().onPlayerReconnecting(this);
        }
        // A different CDN is only fetched when the current URL is not known to load, automatic
        // switching is enabled and more than one CDN exists; otherwise the same URL is retried.
        if (!reachableUrls.contains(playUrl) && autoSwitchPlayUrl && cdnCount > 1) {
            getPlayUrlAndStartPlay(true);
        } else {
            startPlayer();
        }
    }

    private void postRefreshLiveState(boolean quickly) {
        // Keeps at most one refresh queued and none once stopped. The delay is 0 when quickly is
        // true and 5000 ms otherwise; every call shown passes false.
        if (handler.hasMessages(MESSAGE_REFRESH_LIVE_STATE) || state == PlayState.STOPPED) {
            return;
        }
        Message msg = new Message();
        msg.what = MESSAGE_REFRESH_LIVE_STATE;
        handler.sendMessageDelayed(msg, quickly ? 0 : 5000);
    }

    private void stopRefreshLiveState() {
        handler.removeMessages(MESSAGE_REFRESH_LIVE_STATE);
    }

    /**
     * 设置观看画质
     *
     * @param quality 画质
     */
    public void setVideoQuality(VideoQuality quality) {
        // Same quality is a no-op. A quality with no URL in the map (not offered, or before the
        // first fetch) only logs and keeps the current stream. For example, with {Original, High}
        // offered, asking for Low changes nothing. Otherwise the URL is swapped, state forced to
        // PLAYING and the player restarted before videoQuality is updated.
        if (quality != videoQuality) {
            String url = videoQualityStringMap.get(quality);
            if (url == null) {
                LogUtil.error(TAG, "cannot find url for quality " + quality);
                return;
            }
            playUrl = url;
            state = PlayState.PLAYING;
            startPlayer();
            videoQuality = quality;
        }
    }

    /**
     * 获取当前画质
     */
    public VideoQuality getVideoQuality() {
        return videoQuality;
    }

    /**
     * 获取服务器上有效的画质
     */
    public List<VideoQuality> getAvailableVideoQualities() {
        return availableVideoQualities;
    }

    /**
     * 设置是否自动切换线路
     *
     * @param autoSwitchPlayUrl 当前线路不稳定时是否自动切换下一条线路
     */
    public void setAutoSwitchPlayUrl(boolean autoSwitchPlayUrl) {
        this.autoSwitchPlayUrl = autoSwitchPlayUrl;
    }

    /**
     * 获取设置
     *
     * @return true - 当前线路不稳定时自动切换下一条线路
     */
    public boolean isAutoSwitchPlayUrl() {
        return autoSwitchPlayUrl;
    }

    /**
     * 切换下一个播放地址
     *
     * @return true - 成功切换；false - 当前播放状态为停止状态，或者只有一条线路
     */
    public boolean switchToNextPlayUrl() {
        // Needs more than one CDN and a non-stopped state; the player is stopped, then the session
        // is asked for the next CDN's URL set, which restarts playback.
        if (cdnCount > 1 && state != PlayState.STOPPED) {
            stopPlayer();
            state = PlayState.PLAYING;
            getPlayUrlAndStartPlay(true);
            return true;
        }
        return false;
    }

    private void tryToStartPlayer() {
        // No URL yet (first start or after stop) fetches one, moving to the next CDN only if auto
        // switching is on; otherwise the current URL is restarted.
        if (TextUtils.isEmpty(playUrl)) {
            getPlayUrlAndStartPlay(autoSwitchPlayUrl);
        } else {
            startPlayer();
        }
    }

    @Override
    protected void startPlayer() {
        super.startPlayer();
    }

    @Override
    protected void stopPlayer() {
        // Also drops a pending timeout so a stopped player is not reconnected by it.
        super.stopPlayer();
        stopTimeout();
    }

    private void startTimeout() {
    }

    private void stopTimeout() {
        handler.removeMessages(MESSAGE_TIMEOUT);
    }

    private void setLiveState(LiveState state) {
        // Only STOPPED→STARTING runs onLiveStart and only STARTING→STOPPED runs onLiveStop. Any
        // other pair, including from null, a repeat, or a null state from an unrecognized reply,
        // just stores the value.
        if (this.liveState == LiveState.STOPPED && state == LiveState.STARTING) {
            this.liveState = state;
            onLiveStart();
        } else if (this.liveState == LiveState.STARTING && state == LiveState.STOPPED) {
            this.liveState = state;
            onLiveStop(true);
        } else {
            this.liveState = state;
        }
    }

    /**
     * 获取播放地址并开始播放
     */
    private void getPlayUrlAndStartPlay(boolean nextUrl) {
        // nextUrl=true asks the session for the next CDN's URLs. The reply is ignored once
        // stopped, and a non-200 code posts -103. On success the quality list is rebuilt in the
        // fixed order Original, High, Medium, Low, skipping absent ones.
        final GLRoomPlayer player = this;
        roomSession.getVideoUrl(nextUrl, new GLRoomSession.Callback() {
            @Override
            public void onFinish(int code, Object param) {
                VideoQualityUrl videoUrl = (VideoQualityUrl) param;
                if (player.state == PlayState.STOPPED) {
                    return;
                }
                if (code != 200) {
                    postError(-103);
                } else {
                    // Updated on every successful fetch; doReconnect and switchToNextPlayUrl test
                    // it against 1.
                    cdnCount = videoUrl.getCdnCount();
                    VideoUrl url;
                    VideoQuality quality;
                    if (availableVideoQualities == null) {
                        availableVideoQualities = new ArrayList<>();
                    }
                    availableVideoQualities.clear();
                    videoQualityStringMap.clear();

                    url = videoUrl.getOriginal();
                    quality = VideoQuality.Original;
                    if (url != null) {
                        availableVideoQualities.add(quality);
                        videoQualityStringMap.put(quality, url.getPlayUrl());
                    }
                    url = videoUrl.getHigh();
                    quality = VideoQuality.High;
                    if (url != null) {
                        availableVideoQualities.add(quality);
                        videoQualityStringMap.put(quality, url.getPlayUrl());
                    }
                    url = videoUrl.getMedium();
                    quality = VideoQuality.Medium;
                    if (url != null) {
                        availableVideoQualities.add(quality);
                        videoQualityStringMap.put(quality, url.getPlayUrl());
                    }
                    url = videoUrl.getLow();
                    quality = VideoQuality.Low;
                    if (url != null) {
                        availableVideoQualities.add(quality);
                        videoQualityStringMap.put(quality, url.getPlayUrl());
                    }
                    // The external callback gets the rebuilt list before the current quality is
                    // chosen.
                    if(videoQualityCallback != null){
                        videoQualityCallback.onGetVideoQualities(availableVideoQualities);
                    }
                    // Example: preset High with a reply offering Original and Low gives
                    // videoQuality = Original, the first entry.
                    if (videoQualityStringMap.containsKey(presetVideoQuality)) {
                        videoQuality = presetVideoQuality;
                    } else {
                        videoQuality = availableVideoQualities.get(0);
                    }
                    // Qualities and URLs are always recorded, but playback starts only while
                    // PLAYING.
                    if (player.state == PlayState.PLAYING) {
                        playUrl = videoQualityStringMap.get(videoQuality);
                        startPlayer();
                    }
                }
            }
        });
    }

    /**
     * Optional receiver of the offered qualities after each successful URL fetch.
     */
    private VideoQualityCallback videoQualityCallback;

    public void setVideoQualityCallback(VideoQualityCallback callback){
        videoQualityCallback = callback;
    }

    public interface VideoQualityCallback{
        void onGetVideoQualities(List<VideoQuality> qualities);
    }

    private void requestLiveState(LiveStateCallback callback) {
        // The socket is tried first when socketAvailable. An exception thrown while emitting falls
        // back to HTTP. A null mSocket returns without an exception, so neither HTTP nor the
        // callback runs.
        if (socketAvailable) {
            try {
                getLiveStateUsingSocket(callback);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        getLiveStateUsingHttp(callback);
    }

    private void getLiveStateUsingSocket(LiveStateCallback callback) {
        if (mSocket == null) {
            return;
        }
        GetLiveStateReq packet = new GetLiveStateReq();
        mSocket.emitPacket(packet, new LiveStateEmitListener(callback));
    }

    private class LiveStateEmitListener implements SocketIOClient.SocketClientCallback {
        LiveStateCallback callback;
        /**
         * Guards the callback so it runs at most once, even if both onSuccess and onFailure, or
         * either one twice, are invoked.
         */
        private boolean isCalled;

        public LiveStateEmitListener(LiveStateCallback callback) {
            this.callback = callback;
            isCalled = false;
        }

        @Override
        public void onSuccess(SocketIOClient socket, Object data) {
            if (isCalled) {
                return;
            }
            isCalled = true;
            JSONObject jsonObject = (JSONObject) data;
            // A missing code reads as -1. With code 200, liveStat "Y" gives STARTING, "N" gives
            // STOPPED, and anything else passes a null state with code 200.
            int code = jsonObject.optInt("code", -1);
            if (code == 200) {
                String liveStat = jsonObject.optString("liveStat", "");
                LiveState state = null;
                if (liveStat.equals("N")) {
                    state = LiveState.STOPPED;
                } else if (liveStat.equals("Y")) {
                    state = LiveState.STARTING;
                }
                callback.onLiveStateReceived(code, state);
            } else {
                callback.onLiveStateReceived(code, null);
            }
        }

        @Override
        public void onFailure(SocketIOClient socket, int code, String reason) {
            if (isCalled) {
                return;
            }
            isCalled = true;
            callback.onLiveStateReceived(code, null);
        }

    }

    private void getLiveStateUsingHttp(LiveStateCallback callback) {
        final GLRoomPlayer player = this;
        // Replies are dropped if the player's session was replaced meanwhile. Play state is not
        // checked here; each callback does that itself.
        final GLRoomSession requestSession = roomSession;
        roomSession.getLiveContext(new GLRoomSession.Callback() {
            @Override
            public void onFinish(int code, Object param) {
                LiveContext liveContext = (LiveContext) param;
                if (player.roomSession != requestSession) {
                    return;
                }
                if (callback != null) {
                    LiveState state = null;
                    if (liveContext != null) {
                        // Recording status 0 maps to STOPPED and 1 to STARTING; other values, or a
                        // null context, pass a null state along with the code as received.
                        int stat = liveContext.getRecordingStatus();
                        if (stat == 0) {
                            state = LiveState.STOPPED;
                        } else if (stat == 1) {
                            state = LiveState.STARTING;
                        }
                    }
                    callback.onLiveStateReceived(code, state);
                }
            }
        });
    }

    private void onLiveStart() {
        // Polling stops once live, then playback starts, fetching URLs if none are held, and the
        // listener is told.
        stopRefreshLiveState();
        tryToStartPlayer();
        if (getListener() != null) {
            getListener().onLiveStateChanged(this, LiveState.STARTING);
        }
    }

    private void onLiveStop(boolean isNormal) {
        // A normal live stop clears isPlay first, so onTaldelorLiveInterruptDone ignores the
        // interruption that follows from the stream ending. Polling then resumes to detect the
        // next start.
        isPlay = false;
        stopPlayer();
        stopReconnect();
        postRefreshLiveState(false);
        if (getListener() != null && isNormal) {
            // 回调给外部
            getListener().onLiveStateChanged(this, LiveState.STOPPED);
        }
    }

    @Override
    public void onTaldelorLiveDataSourceLoaded(TaldelorLiveDataSource dataSource) {
        super.onTaldelorLiveDataSourceLoaded(dataSource);
        stopTimeout();
        if (dataSource != null) {
            // A URL is added to reachableUrls when it loads and removed when loading fails (null
            // data source), so doReconnect switches CDN away from URLs that failed.
            reachableUrls.add(playUrl);
        } else {
            reachableUrls.remove(playUrl);
        }
    }

    @Override
    public void onTaldelorLivePlay(TaldelorNotLivePlayingException e) {

    }

    @Override
    public void onTaldelorLivePause(TaldelorNotLivePlayingException e) {

    }

    @Override
    public void onTaldelorLiveStop() {

    }

    @Override
    public void onTaldelorLiveInterruptDone() {
        // Ignored when isPlay is false, as after a normal live stop; otherwise the live state is
        // rechecked to decide whether to reconnect.
        if (!isPlay) {
            return;
        }
        final GLRoomPlayer player = this;
        requestLiveState(new LiveStateCallback() {

            @Override
            public void onLiveStateReceived(int code, LiveState state) {
                if (code == 200) {
                    // A 200 reply updates the state, so STARTING→STOPPED goes through onLiveStop
                    // and resumes polling.
                    setLiveState(state);
                }
                // A failed request or a room still live treats the interruption as a stream fault:
                // stop, error -102, reconnect. Code 200 with STOPPED only updates the state.
                if (code != 200 || state == LiveState.STARTING) {
                    stopPlayer();
                    postError(-102);
                    tryReconnect(false);
                }
            }

        });

    }

    /**
     * Runs refresh and timeout messages on the looper given to it, which is the main looper.
     */
    final class PlayerHandler extends Handler {

        public PlayerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_REFRESH_LIVE_STATE:
                    requestLiveState(new LiveStateCallback() {
                        // Captures the session when the poll fires; the reply is applied only if
                        // it is unchanged.
                        private GLRoomSession requestSession = getOuter().roomSession;

                        @Override
                        public void onLiveStateReceived(int code, LiveState state) {
                            if (getOuter().state == PlayState.STOPPED) {
                                return;
                            }
                            // A failed request re-polls in 5000 ms. A STOPPED reply also re-polls,
                            // while STARTING passes through setLiveState, whose onLiveStart
                            // removes pending polls.
                            if (code != 200) {
                                getOuter().postRefreshLiveState(false);
                            } else {
                                if (getOuter().state == PlayState.PLAYING && requestSession.equals(getOuter().roomSession)) {
                                    getOuter().setLiveState(state);
                                    if (state == LiveState.STOPPED) {
                                        // 没开播就继续
                                        getOuter().postRefreshLiveState(false);
                                    }
                                    LogUtil.debug(TAG, "livestate " + state);
                                }
                            }
                        }
                    });
                    break;
                case MESSAGE_TIMEOUT:
                    // 播放超时
                    LogUtil.error(TAG, "connect timeout");
                    // On timeout the player stops with error -102 and reconnects through the base
                    // tryReconnect.
                    stopPlayer();
                    postError(-102);
                    tryReconnect(true);
                    break;
                default:
                    break;
            }
        }

        /**
         * Gives the anonymous callbacks inside handleMessage a way to reach the outer player.
         */
        final GLRoomPlayer getOuter() {
            return GLRoomPlayer.this;
        }
    }


    @Override
    public void onReceiveNotifyInternal(SocketIOClient socket, BaseSocketNotify notify) {
        // Only ReceiveMsgNotify with a non-empty extra is read. The extra must be JSON with an int
        // "event", otherwise JSONException is caught and logged. With no listener set, nothing is
        // done and no inviter is recorded.
        if (notify == null)
            return;
        if (notify instanceof ReceiveMsgNotify) {
            ReceiveMsgNotify recNotify = (ReceiveMsgNotify) notify;
            String str = recNotify.getExtra();
            if (!TextUtils.isEmpty(str)) {
                try {
                    JSONObject jsonObject = new JSONObject(str);
                    int event = jsonObject.getInt("event");
                    if (roomListener == null)
                        return;
                    switch (event) {
                        case GLRoomPlayerPCEventInvite:
                            LogUtil.info(TAG, "GLRoomPlayerPCEventInvite");
                            // A later invite overwrites the recorded inviter.
                            currentInviter = recNotify.getSendId();
                            roomListener.onPConnectEventInviteCallback(this, recNotify.getSendId(), recNotify.getSendName());
                            break;
                        case GLRoomPlayerPCEventAccept:
                            LogUtil.info(TAG, "GLRoomPlayerPCEventAccept");

                            break;
                        case GLRoomPlayerPCEventDeny:
                            LogUtil.info(TAG, "GLRoomPlayerPCEventDeny");

                            break;
                        case GLRoomPlayerPCEventEnd:
                            LogUtil.info(TAG, "GLRoomPlayerPCEventEnd");
                            // The end event is forwarded only while an inviter is recorded, and it
                            // does not clear currentInviter.
                            if (currentInviter != null) {
                                roomListener.onPConnectEventEndCallback();
                            }
                            break;
                        default:
                            LogUtil.warn(TAG, "unknown event: " + event);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil.error(TAG, "JSONException: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Event codes shared by incoming message extras and outgoing sendPConnectEvent calls: 101
     * invite, 102 accept, 103 deny, 104 end.
     */
    private final int GLRoomPlayerPCEventInvite = 101;

    private final int GLRoomPlayerPCEventAccept = 102;

    private final int GLRoomPlayerPCEventDeny = 103;

    private final int GLRoomPlayerPCEventEnd = 104;

    /**
     * Set by an invite and cleared by denyInvitation and endPeerConnection. Accepting keeps it, so
     * a later endPeerConnection can send event 104 to the same user.
     */
    private String currentInviter = null;

    public void acceptInvitation() {
        // Requires a pending invite. The ack code is passed to the room listener, which is not
        // null-checked here.
        if (currentInviter == null) {
            LogUtil.info(TAG, "empty inviter");
            return;
        }
        sendPConnectEvent(GLRoomPlayerPCEventAccept, currentInviter, new AckCallback<EventAck>() {
            @Override
            public void onAck(Ack ack) {
                EventAck eventAck = (EventAck) ack;
                LogUtil.info(TAG, "send accept invitation event ack, code:" + eventAck.getCode());
                roomListener.onPConnectSentAcceptEventCallback(eventAck.getCode());
            }
        });
    }

    public void denyInvitation() {
        if (currentInviter == null) {
            LogUtil.info(TAG, "empty inviter");
            return;
        }
        sendPConnectEvent(GLRoomPlayerPCEventDeny, currentInviter, new AckCallback<EventAck>() {
            @Override
            public void onAck(Ack ack) {
                EventAck eventAck = (EventAck) ack;
                LogUtil.info(TAG, "send deny invitation event ack, code:" + eventAck.getCode());
            }
        });
        // Cleared as soon as the deny is sent, without waiting for its ack.
        currentInviter = null;
    }

    public void endPeerConnection() {
        // Does nothing unless an inviter is recorded; the inviter is cleared right after sending,
        // without waiting for the ack.
        if (currentInviter != null) {
            sendPConnectEvent(GLRoomPlayerPCEventEnd, currentInviter, new AckCallback<EventAck>() {
                @Override
                public void onAck(Ack ack) {
                    EventAck eventAck = (EventAck) ack;
                    LogUtil.info(TAG, "send PCEventEnd ack, code:" + eventAck.getCode());
                }
            });
            currentInviter = null;
        }
    }

    /**
     * Sends a type 3 message with empty text to userId whose extra carries the event, for example
     * {"event":102} for accept. Socket success reports ack code 200 and failure reports the socket
     * code. A JSONException from building the object is only printed.
     */
    private void sendPConnectEvent(int event, String userId, final AckCallback<EventAck> callback) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("event", event);
            SendMsgReq packet = new SendMsgReq();
            packet.setExtra(jsonObject.toString());
            packet.setRecvId(userId);
            packet.setText("");
            packet.setType(3);
            mSocket.emitPacket(packet, new SocketIOClient.SocketClientCallback() {

                @Override
                public void onSuccess(SocketIOClient socket, Object data) {
                    if (callback != null) {
                        EventAck eventAck = new EventAck();
                        eventAck.setCode(200);
                        callback.onAck(eventAck);
                    }
                }

                @Override
                public void onFailure(SocketIOClient socket, int code, String reason) {
                    if (callback != null) {
                        EventAck eventAck = new EventAck();
                        eventAck.setCode(code);
                        callback.onAck(eventAck);
                    }
                }

            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
