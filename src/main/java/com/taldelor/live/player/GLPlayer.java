/*
 * Drives one native live-stream player and reports on it to a Socket.IO statistics server. play()
 * starts an app-token check and, without waiting for it, calls _play(), which marks the state
 * PLAYING and begins an asynchronous CDN lookup that hands the stream address to the native
 * player. The native load callback then either posts error -102 and schedules a reconnect, or
 * starts playback and two Timers: a 1 s status tick and a 300 ms stall check that forces a
 * reconnect. The fields state, isPlay and isPaused are shared by the timer threads, the native
 * callbacks and the main-looper handler, and they decide whether a late lookup, load or reconnect
 * may open a stream. Reconnects and error reports go through that handler, so listener callbacks
 * run on the main looper.
 */
package com.taldelor.live.player;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Surface;

import com.taldelor.live.core.GLConfig;
import com.taldelor.live.core.GLRoomSession;
import com.taldelor.live.core.model.AuthToken;
import com.taldelor.live.core.socketIO.SocketIOClient;
import com.taldelor.live.core.socketIO.packet.BaseSocketNotify;
import com.taldelor.live.core.socketIO.packet.LoginAck;
import com.taldelor.live.core.socketIO.packet.LoginReq;
import com.taldelor.live.core.utils.LogUtil;
import com.taldelor.live.core.utils.NGBManager;
import com.taldelor.live.core.utils.StatisticManager;
import com.taldelor.live.player.nativelib.TaldelorLivePlayerSDK;
import com.taldelor.live.player.nativelib.TaldelorNotLivePlayingException;
import com.taldelor.live.player.nativelib.datasource.TaldelorLiveDataSource;
import com.taldelor.live.player.nativelib.callback.TaldelorLivePlayerListener;

import java.util.Timer;
import java.util.TimerTask;

public class GLPlayer implements SocketIOClient.Listener, TaldelorLivePlayerListener{

    /**
     * Callbacks that this class raises reach the listener through the main-looper handler, either
     * posted or from handleMessage.
     */
    public interface Listener {
        /**
         * 连接建立时回调
         * @param player
         */
        void onPlayerConnected(GLPlayer player);

        /**
         * 连接中断
         * @param player
         */
        void onPlayerDisconnected(GLPlayer player);

        /**
         * 正在重连时回调
         * @param player
         */
        void onPlayerReconnecting(GLPlayer player);

        /**
         * 错误回调
         * @param player
         * @param errorCode
         */
        void onPlayerError(GLPlayer player ,int errorCode);

        /**
         * 状态回调
         * @param player
         */
        void onPlayerStatusUpdate(GLPlayer player);

    }

    /**
     * PLAYING means playback is wanted and stays set while reconnecting. STOPPED blocks
     * tryReconnect, and it makes a late data-source load tear everything down.
     */
    enum PlayState{
        PLAYING,
        STOPPED
    };

    private static final int RECONNECT_TIME = 300;
    /**
     * The stall check fires on the tick after the tenth unchanged size sample, so roughly 11 × 300
     * ms ≈ 3.3 s without new stream data.
     */
    private static final int RECONNECT_TOTAL = 10; // 码率卡死判定次数
    private static final int MESSAGE_RECONNECT_PLAYER = 0x10; // 重连消息
    private static final int MESSAGE_ERROR = 0x11; // 错误消息

    final static String TAG = GLPlayer.class.getName();
    protected String playUrl; // 播放地址

    private int videoWidth;
    private int videoHeight;

    private GLPlayerSurfaceView surfaceView;
    private boolean isMute = false;
    /**
     * It is bound to the main looper, so messages and posts sent from Timer threads run on the UI
     * thread. release() sets it to null.
     */
    private Handler handler = new MessageHandler(Looper.getMainLooper()); // 发送接受消息Handle

    protected GLRoomSession roomSession; // 当前房间Session
    protected PlayState state = PlayState.STOPPED; // 当前状态

    /**
     * True only between a successful load while PLAYING and the next stopPlayer(); both timer
     * tasks do nothing while it is false.
     */
    protected boolean isPlay = false;
    protected boolean isPaused = false; // set by onStop() until onResume(): nothing opens meanwhile
    private Listener playerListener;
    protected StatisticManager mStatisticManager = new StatisticManager();
    private long connectionTime;

    // variables for bitrate
    private Timer mStatusTimer; // 定时器(用来更新播放器状态)
    /**
     * Counts the 1 s status ticks since the last statistics report; it is reset to 0 after each
     * report.
     */
    private int mCounter; // 定时器使用的计数器
    /**
     * Sum of the per-tick getBps() values, which are bits per second divided by 1000, over the
     * ticks counted in mCounter.
     */
    private int mSumOfBps; // 累积的速率

    private Timer mBitrateTimer; // 定时器(用来处理码率卡死问题)
    private int mBitrateCounter; // 码率卡死计数器
    /**
     * Total stream size read on the previous stall-check tick. It holds a size, not a rate, and is
     * reset to 0 whenever the stall timer starts.
     */
    private long lastTotalSize; // 上次的码率

    public String getAccount(){
        return mAccount;
    }

    protected  String mAccessToken;
    protected  String mAccount;

    // Socket
    protected SocketIOClient mSocket;
    /**
     * Becomes true only after the login ack arrives. While it is false, trySendStatistic() opens a
     * new statistics connection.
     */
    protected boolean socketAvailable; // socket是否可用

    /**
     * Created and initialised in the constructor and set to null by release(); the getters return
     * 0 once it is null.
     */
    private TaldelorLivePlayerSDK player;

    /**
     * 开启状态更新定时器
     */
    private void startStatusTimer() {
        // The null guard keeps a repeated load from starting a second timer. The first tick runs
        // at once, then every 1000 ms.
        if (mStatusTimer == null) {
            mStatusTimer = new Timer();
            mStatusTimer.schedule(new StatusTimerTask(), 0, 1000);
        }
    }

    /**
     * 停止状态更新定时器
     */
    private void stopStatusTimer() {
        if (mStatusTimer != null) {
            // A cancelled Timer cannot be rescheduled, so the field is nulled and
            // startStatusTimer() builds a fresh one.
            mStatusTimer.cancel();
            mStatusTimer.purge();
            mStatusTimer = null;
        }
    }

    /**
     * 检查码率卡死的定时任务
     */
    private void startBitrateTimer() {
        if (mBitrateTimer == null) {
            // Counters are reset so that a size left over from an earlier stream is not counted as
            // a stalled sample.
            lastTotalSize = 0;
            mBitrateCounter = 0;
            mBitrateTimer = new Timer();
            mBitrateTimer.schedule(new BitrateTimerTask(), 0, 300);
        }
    }

    /**
     * 停止码率检查定时任务
     */
    private void stopBitrateTimer() {
        if (mBitrateTimer != null) {
            mBitrateTimer.cancel();
            mBitrateTimer.purge();
            mBitrateTimer = null;
        }
    }

    /**
     * The native SDK is initialised right away. The url may be empty here; startPlayer() only logs
     * and returns until setUrl gives it one.
     */
    public GLPlayer(String url){
        player = new TaldelorLivePlayerSDK(null);
        player.TaldelorLiveInit();
        playUrl = url;
    }

    public void setUrl(String url){
        playUrl = url;
    }

    public String getUrl(){
        return playUrl;
    }

    public void setRoomSession(GLRoomSession roomSession){
        this.roomSession = roomSession;
    }

    public GLRoomSession getRoomSession(){
        return roomSession;
    }

    public void setSurfaceView(GLPlayerSurfaceView surfaceView){
        // Unlinking the old view makes it detach its surface from this player before the new view
        // attaches its own.
        if(this.surfaceView != null)
            this.surfaceView.setLivePlayer(null);

        this.surfaceView = surfaceView;

        if(this.surfaceView != null){
            this.surfaceView.setLivePlayer(this);
            // Pushes the last known video size; it is 0×0 until onGetVideoSize, and the view
            // ignores zero sizes.
            this.surfaceView.setVideoSize(videoWidth, videoHeight);
        }
    }

    public GLPlayerSurfaceView getSurfaceView(){
        return surfaceView;
    }

    public void setMute(boolean mute){
        // The flag is kept even without a native player, and onDataSourceLoaded re-applies it to
        // each new stream.
        isMute = mute;

        if(player != null){
            if(mute)
                player.mute();
            else
                player.unmute();
        }
    }

    public boolean isMute(){
        return isMute;
    }

    /**
     * 开始播放
     */
    public boolean play(){
        // Returns false only when already PLAYING. Otherwise playback starts at once, in parallel
        // with the token check.
        if (state == PlayState.PLAYING) {
            return false;
        }

        final GLPlayer owner = this;

        GLConfig.getAppToken(new GLConfig.Callback() {
            @Override
            public void onCallback(Object response, int msg) {
                AuthToken AuthTokenManager = (AuthToken) response;
                // A null token or a user status of 0 stops playback and reports 401. When msg is
                // -102 the result is ignored.
                if (AuthTokenManager == null || AuthTokenManager.getUserStatus() == 0) {
                    if(msg == -102)
                        return;

                    owner.stop();
                    owner.postError(401);
                }
            }
        });

        _play();

        return true;
    }

    /**
     * 播放
     */
    protected void _play(){
        if(roomSession!=null){
            AuthToken authToken = roomSession.getAuthToken();
            // The access token is kept for the statistics login that onConnected sends.
            if(authToken != null) mAccessToken = authToken.getAccessToken();
        }

        // State is set before startPlayer(), because the CDN callback and onDataSourceLoaded both
        // require PLAYING. isPaused is cleared so startPlayer() does not bail out.
        state = PlayState.PLAYING;
        isPaused = false;

        startPlayer();
        trySendStatistic();
    }

    /**
     * 停止播放
     */
    public void stop_keepalive(){
        // Same as stop() except that the statistics socket stays connected and logged in.
        isPlay = false;
        state = PlayState.STOPPED;

        stopPlayer();
        stopReconnect();
    }

    /**
     * 停止播放
     */
    public void stop(){
        isPlay = false;
        state = PlayState.STOPPED;

        stopPlayer();
        stopReconnect();
        // Dropping the socket also clears socketAvailable, so the next _play() connects and logs
        // in again.
        logoutStatiServer();
    }

    public void release(){
        // stop() must run before player and handler are nulled, because stopPlayer() and
        // stopReconnect() use them.
        stop();
        setListener(null);

        if(player != null){
            player.destroy();
            player = null;
        }
        surfaceView = null;
        handler = null;
    }

    public void onResume(){
        isPaused = false;
        // This uses zero delay. It has no effect after stop(), because STOPPED blocks
        // tryReconnect; after onStop() it reopens the stream at once.
        tryReconnect(true);
    }

    /**
     * Pauses the stream but keeps state PLAYING, so onResume can force a reconnect. stop() sets
     * STOPPED, which blocks it. Until onResume, a pending lookup or reconnect opens no stream.
     */
    public void onStop(){
        isPaused = true;
        stopPlayer();
        isPlay = false;
    }

    public void onDestroy(){
        stop();
    }

    public void setListener(Listener listener){
        playerListener = listener;
    }

    public int  getBps(){
        // Bits per second divided by 1000 and truncated, e.g. 1,536,900 → 1536.
        return player == null ? 0 : (int)(player.GetStreamBitrate() / 1000);
    }
    public int  getConnectionTime(){
        return (int)connectionTime;
    }

    public int	getNumOfVideoBuffer(){
        return player == null ? 0 : (int)player.GetVideoBufferCount();
    }
    public int	getNumOfAudioBuffer(){
        return player == null ? 0 : (int)player.GetAudioBufferCount();
    }
    public int getDelay(){
        return player == null ? 0 : (int)player.GetStreamDelayTime();
    }

    protected Listener getListener(){
        return playerListener;
    }

    /**
     * 开启流媒体播放器
     */
    protected void startPlayer() {
        // On an empty url, state stays as the caller set it and no stream or timer starts.
        if (TextUtils.isEmpty(playUrl)) {
            LogUtil.error(TAG, "playUrl is empty!");
            return;
        }
        // While paused nothing opens; onResume() triggers the reconnect.
        if (isPaused) {
            return;
        }

        // The load timer started here is ended by the native load callback or cancelled by
        // stopPlayer().
        mStatisticManager.beginLoadTimeStatistic(0, playUrl);

        LogUtil.info(TAG, "opening " + playUrl);

        // 开始链接
        connectionTime = 0;
        // Any running stream is stopped before the listener is registered and the new lookup
        // starts, so the old stream does not keep playing meanwhile.
        player.stop();
        player.setListener(this);
        final GLPlayer owner = this;
        // The CDN lookup finishes asynchronously. The result is dropped if stop(), onStop() or
        // release() ran in the meantime, so no data source is set on a stopped or destroyed player.
        NGBManager.getInstance().getCDNUrl(playUrl, new NGBManager.OnGetCDNUrlListener() {
            @Override
            public void onGetCDNUrl(String cdnUrl) {
                if(owner.state == PlayState.PLAYING && !owner.isPaused && owner.player != null){
                    owner.player.setDataSource(cdnUrl);
                }
            }
        });
    }

    /**
     * 停止播放器
     */
    protected void stopPlayer() {
        // State is left unchanged, so onStop() keeps PLAYING and the interrupt path can still
        // reconnect.
        isPlay = false;
        player.stop();

        stopStatusTimer();
        stopBitrateTimer();

        // Cancelling keeps an aborted load from being reported as a load time.
        mStatisticManager.cancelLoadTimeStatistic(0, playUrl);
    }

    /**
     * 开始重连
     */
    protected void doReconnect(){
        if(getListener() !=null){
            getListener().onPlayerReconnecting(this);
        }
        // It runs from handleMessage on the main looper, after the delay chosen in tryReconnect.
        startPlayer();
    }

    protected void tryReconnect(boolean force){
        // A forced retry waits 0 ms, an ordinary retry 5000 ms.
        int time = force ? 0 : 5 * 1000;
        // At most one reconnect is queued at a time. STOPPED blocks it, and a running stream
        // (isPlay) needs none.
        if (handler.hasMessages(MESSAGE_RECONNECT_PLAYER) == false && state != PlayState.STOPPED) {
            if(!isPlay){
                state = PlayState.PLAYING;

                Message msg = new Message();
                msg.what = MESSAGE_RECONNECT_PLAYER;
                handler.sendMessageDelayed(msg,time);
            }
        }
    }

    protected  void stopReconnect(){
        // Only queued reconnects are removed; error messages already queued are still delivered.
        handler.removeMessages(MESSAGE_RECONNECT_PLAYER);
    }

    protected void postError(int code){
        // Message.obtain takes a message from the pool; arg1 carries the error code to
        // onPlayerError.
        Message msg = Message.obtain();
        msg.what = MESSAGE_ERROR;
        msg.arg1 = code;
        handler.sendMessage(msg);
    }

    protected void onDataSourceLoaded(){
        // A successful load cancels any reconnect still queued.
        stopReconnect();
        if (state == PlayState.PLAYING) {
            isPlay = true;
            player.play();
            // Re-applies the saved mute flag to the freshly started native stream.
            setMute(isMute);
            startStatusTimer();
            startBitrateTimer();
            final GLPlayer owner = this;
            // Posted so onPlayerConnected runs on the main looper whatever thread delivered the
            // load.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (owner.getListener() != null) {
                        owner.getListener().onPlayerConnected(owner);
                    }
                }
            });
        } else {
            // The source arrived after stop(). stop() tears it down again, together with the
            // statistics socket.
            isPlay = false;
            stop();
        }
    }

    /**
     * 监测Socket连接，并发送统计数据
     */
    protected void trySendStatistic(){
        // It connects only when not yet logged in. A negative msg means no server url was
        // obtained, and nothing happens.
        if(!socketAvailable){
            GLConfig.getServerUrl(roomSession, new GLConfig.Callback() {
                @Override
                public void onCallback(Object args, int msg) {
                    if(msg < 0){
                        return;
                    }
                    final String url = (String)args;
                    connectToStatisticServer(url);
                }
            });
        }
    }

    void connectToStatisticServer(String url){
        // The old socket is closed first; availability stays false until the new login is
        // acknowledged.
        socketAvailable = false;

        if(mSocket != null){
            mSocket.disconnect();
            mSocket = null;
        }

        LogUtil.info(TAG, "connecting to statistic server: " + url);
        mSocket = new SocketIOClient(url);
        mSocket.setListener(this);
        mSocket.connect();
    }

    /**
     * Closes the statistics socket and clears availability, so the next trySendStatistic connects
     * afresh.
     */
    protected void logoutStatiServer(){
        if (mSocket != null) {
            mSocket.disconnect();
            mSocket = null;
        }

        socketAvailable = false;
    }

    /**
     * 由GLPlayerSurfaceView调用，来设置或停止显示
     * @param surface
     */
    protected void attachSurface(Surface surface){
        // Called by the surface view. Once release() has run, the call is ignored.
        if(player != null)
            player.attachTaldelorLiveSurface(surface);
    }

    protected void detachSurface(){
        if(player != null)
            player.stopTaldelorLiveRenderFrame();
    }

    /**
     * 来自原生播放器的回调，来设置是否播放
     * @param dataSource
     */
    @Override
    public void onTaldelorLiveDataSourceLoaded(TaldelorLiveDataSource dataSource) {
        // Load time is recorded for failures too. A failed load (no data source) posts -102 and
        // retries after 5 s instead of giving up.
        connectionTime = mStatisticManager.endLoadTimeStatistic(0, playUrl, dataSource != null);
        if (dataSource == null) {
            postError(-102);
            tryReconnect(false);
        } else {
            onDataSourceLoaded();
        }
    }

    @Override
    public void onTaldelorLivePlay(TaldelorNotLivePlayingException e){
    }

    public void onTaldelorLivePause(TaldelorNotLivePlayingException e){}

    @Override
    public  void onTaldelorLiveStop(){}

    @Override
    public  void onTaldelorLiveInterruptDone(){
        // Reached from the native player and from BitrateTimerTask on its timer thread.
        // stopPlayer() cancels both timers and clears isPlay, so tryReconnect then queues an
        // immediate retry.
        stopPlayer();
        postError(-102);
        tryReconnect(true);
    }

    @Override
    public void onGetVideoSize(int width, int height) {
        // Sizes are kept so that a surface view set later still receives them.
        videoWidth = width;
        videoHeight = height;
        if (surfaceView != null) {
            surfaceView.setVideoSize(videoWidth, videoHeight);
        }
    }

    /**
     * 处理重连和错误消息
     */
    final class MessageHandler extends Handler{
        private GLPlayer owner;
        public MessageHandler(Looper looper){
            super(looper);
            owner = GLPlayer.this;
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_RECONNECT_PLAYER: {
                    // This is the delayed reconnect queued by tryReconnect.
                    owner.doReconnect();
                    break;
                }
                case MESSAGE_ERROR:{
                    if(owner.getListener() != null){
                        owner.getListener().onPlayerError(owner, msg.arg1);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    // 尝试发送状态信息
    final class StatusTimerTask extends TimerTask{
        private GLPlayer owner;
        private StatusTimerTask(){
            super();
            owner = GLPlayer.this;
        }
        @Override
        public void run() {
            // Ticks count only while the stream runs. After 60 ticks (about 60 s) the mean is
            // reported, e.g. a sum of 90,000 gives 1500, with a duration of 60 × 1000 = 60000 ms.
            if (owner.isPlay) {
                // send statistic data
                if (owner.mCounter == 60) {
                    int bps = owner.mSumOfBps / owner.mCounter;
                    owner.mStatisticManager.sendPlayerStatistic(bps, owner.getDelay(), owner.getNumOfVideoBuffer(), owner.mCounter * 1000);
                    owner.mCounter = 0;
                    owner.mSumOfBps = 0;
                }
                // The report check comes before the increment, so each report covers exactly the
                // 60 samples added since the last reset.
                owner.mCounter++;
                owner.mSumOfBps += owner.getBps();

                final StatusTimerTask task = this;
                // A status update is posted to the main looper on every running tick.
                owner.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (task.getOwner().getListener() != null) {
                            task.getOwner().getListener().onPlayerStatusUpdate(task.getOwner());
                        }
                    }
                });
            }
        }

        final GLPlayer getOwner(){return owner;}
    }

    // 尝试监控播放流码率
    final class BitrateTimerTask extends TimerTask{
        private GLPlayer owner;
        private BitrateTimerTask(){
            super();
            owner = GLPlayer.this;
        }
        @Override
        public void run() {
            if (owner.isPlay) {
                // When the counter reaches the limit, the interrupt path stops the player (and
                // this timer) and reconnects. The next startBitrateTimer() resets the counter.
                if (owner.mBitrateCounter == RECONNECT_TOTAL) {
                    owner.onTaldelorLiveInterruptDone();
                }else {
                    long totalSize = owner.player.GetStreamTotalSize();
                    // An unchanged total counts as a stalled sample and any growth resets the
                    // count. For example, totals 500, 500, 500 give counter values 0, 1, 2, since
                    // the first is compared with the reset value 0.
                    if (owner.lastTotalSize == totalSize) {
                        owner.mBitrateCounter++;
                    } else {
                        owner.mBitrateCounter = 0;
                    }
                    owner.lastTotalSize = totalSize;
                }
            }
        }
    }

    @Override
    public void onConnected(SocketIOClient socketIOClient) {
        LoginReq req = new LoginReq();
        // The access token comes from the session at the last _play(); it is null if the session
        // gave none.
        req.token = mAccessToken;

        final GLPlayer owner = this;
        mSocket.emitPacket(req, new SocketIOClient.SocketClientCallback() {
            @Override
            public void onSuccess(SocketIOClient socketIOClient, Object object) {
                LoginAck ack = (LoginAck)object;
                // Only a successful login marks the socket usable and records the account that
                // getAccount() returns.
                owner.socketAvailable = true;
                owner.mAccount = ack.getAccount();
                LogUtil.info(TAG, "login in stat server: account " + owner.mAccount);
            }

            @Override
            public void onFailure(SocketIOClient socketIOClient, int code, String message) {
                owner.socketAvailable = false;
                LogUtil.error(TAG, "failed to login in stat server");
            }
        });
    }

    @Override
    public void onConnectFailed(SocketIOClient socketIOClient) {
        // Clearing availability lets the next _play() try the statistics server again.
        socketAvailable = false;
    }

    @Override
    public void onReconnecting(SocketIOClient socketIOClient) {

    }

    @Override
    public void onReconnectError(SocketIOClient socketIOClient, String s) {

    }

    @Override
    public void onDisconnected(SocketIOClient socketIOClient, String s) {
        // Availability is cleared here too, so a later _play() reconnects.
        socketAvailable = false;
        LogUtil.info(TAG, "disconnect");
    }

    @Override
    public void onForceLogout(SocketIOClient socketIOClient) {

    }

    @Override
    public void onReceiveNotify(SocketIOClient socketIOClient, BaseSocketNotify notify) {
        // 通知
        onReceiveNotifyInternal(socketIOClient, notify);
    }

    /**
     * Empty hook that receives every notification forwarded by onReceiveNotify; a subclass can
     * override it.
     */
    public void onReceiveNotifyInternal(SocketIOClient socketIOClient, BaseSocketNotify notify) {
    }
}
