/*
 * Keeps one shared player controller that inflates a player layout, binds the video view inside it
 * to one entry of a JSON list of named stream URLs, and drives the on-screen control panel, touch
 * gestures, media volume and screen brightness. initVideoView must come first because it is the
 * only method that sets the context; playUrl and selectVrView then stop the current view and build
 * a new one, and all three end in viewPublic, which wires the listeners and starts loading. Player
 * events and button actions are reported to the IControlPLayer held in mControl. A main-looper
 * Handler carries the once-per-second progress refresh, the deferred seek after a swipe, the
 * hiding of the swipe feedback boxes and the rotation codes posted by the orientation helper.
 * AutoHideRunnable uses the same handler to hide the panel five seconds after it is shown.
 */
package com.britezo.ijkplayer.module;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.britezo.videoplayer.widget.BDCloudVideoView;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * 控制器
 */

@SuppressLint({"ClickableViewAccessibility", "InlinedApi", "Wakelock"})
public class IjkPlayerService implements IMediaPlayer.OnPreparedListener {

    // Video view found inside the current layout; it is replaced on every build and is briefly
    // null while playUrl or selectVrView switches source.
    private BDCloudVideoView ijkPlayer;

    // True while the user holds the seek bar thumb; syncProgress and the refresh loop skip updates
    // so the bar does not jump under the finger.
    private boolean isDragging = false;
    // Whether the top and bottom bars are shown; only operatorPanl flips it, and it gates both the
    // progress refresh loop and the auto-hide run.
    private boolean isShowControlPanl = false;

    private AudioManager audioManager;
    private int mMaxVolume;
    // -1 means no volume baseline yet: onVolumeSlide reads the stream volume once per swipe and
    // endGesture resets it, so each swipe adjusts from the level it started at.
    private int volume = -1;
    // -1 means no pending swipe seek; onProgressSlide sets a target and the
    // MESSAGE_SEEK_NEW_POSITION handler applies it and resets it to -1.
    private long newPosition = -1;
    // These codes share mHandler with the Surface.ROTATION_90 and ROTATION_270 values (1 and 3)
    // posted by the orientation helper, so they must stay distinct from those and from
    // MESSAGE_SHOW_PROGRESS.
    private static final int MESSAGE_SEEK_NEW_POSITION = 1003;
    private static final int MESSAGE_HIDE_CENTER_BOX = 1004;
    // Lock taken in viewPublic and released by keepScreenOn(false); the field holds only the most
    // recently acquired lock.
    private PowerManager.WakeLock wakeLock;
    private TextView qingxiduBtn, currentTime, endTime;
    private ImageView fullBtn, backBtn, videoPlay;
    private LinearLayout bottomBar, loading, llbg;
    private RelativeLayout topBar, rllogo;

    // Quality menu; dismissed when the source is switched and whenever AutoHideRunnable.stop runs.
    private PopupWindow mPopupWindow;
    // Play time in milliseconds cached by setCurrentTimeCache or getCurrentTime; selectVrView uses
    // it as the resume point for the next view.
    private long currentPosition;

    private View videoView;
    private IControlPLayer mControl;
    private boolean isScreenFull = false;
    private Context mContext;
    private AutoHideRunnable mAutoHideRunnable = new AutoHideRunnable();
    protected OrientationSensorUtils mOrientationSensorUtils;
    // Shared instance returned by obtain; onDestroy clears it, so the next obtain starts again
    // from the default settings.
    private static IjkPlayerService ijkPlayerManager;

    // Builds the instance on the first call and after onDestroy, and returns the same one
    // otherwise.
    public static IjkPlayerService obtain() {
        return ijkPlayerManager == null ? ijkPlayerManager = new IjkPlayerService()
                : ijkPlayerManager;
    }

    public boolean isScreenFull() {
        return isScreenFull;
    }

    public boolean isDefaultBtn() {
        return defaultBtn;
    }

    public void setDefaultBtn(boolean defaultBtn) {
        this.defaultBtn = defaultBtn;
    }

    public boolean isTopView() {
        return isTopView;
    }

    public void setTopView(boolean isTopView) {
        this.isTopView = isTopView;
    }

    public boolean isFullBtn() {
        return isFullBtn;
    }

    public void setFullBtn(boolean isFullBtn) {
        this.isFullBtn = isFullBtn;
    }

    public boolean isBackBtn() {
        return isBackBtn;
    }

    public void setBackBtn(boolean isBackBtn) {
        this.isBackBtn = isBackBtn;
    }


    public int getScalingMode() {
        return scalingMode;
    }

    // The mode is handed to setAspectRatio only in viewPublic, so a change shows on the next built
    // view.
    public void setScalingMode(int scalingMode) {
        this.scalingMode = scalingMode;
    }

    public boolean isReplayView() {
        return isReplayView;
    }

    public void setReplayView(boolean isReplayView) {
        this.isReplayView = isReplayView;
    }

    public boolean isShowProcessView() {
        return isShowProcessView;
    }

    public void setShowProcessView(boolean isShowProcessView) {
        this.isShowProcessView = isShowProcessView;
    }

    public boolean isShowTimeLable() {
        return isShowTimeLable;
    }

    public void setShowTimeLable(boolean isShowTimeLable) {
        this.isShowTimeLable = isShowTimeLable;
    }

    public boolean isUiLive() {
        return isUiLive;
    }

    public void setUiLive(boolean isUiLive) {
        this.isUiLive = isUiLive;
    }

    public boolean isAutoPlay() {
        return isAutoPlay;
    }

    // Read in onPrepared: true starts playback 300 ms after preparing, false pauses on the first
    // frame with the thumbnail background shown.
    public void setAutoPlay(boolean isAutoPlay) {
        this.isAutoPlay = isAutoPlay;
    }

    public boolean isLoop() {
        return isLoop;
    }

    // Passed to setLooping during viewPublic, so it affects the next built view.
    public void setLoop(boolean isLoop) {
        this.isLoop = isLoop;
    }


    public boolean isSmallOpenGesture() {
        return isSmallOpenGesture;
    }

    // Swipe gestures in the small view use this flag and those in full screen use isOpenGesture;
    // both need defaultBtn.
    public void setSmallOpenGesture(boolean isSmallOpenGesture) {
        this.isSmallOpenGesture = isSmallOpenGesture;
    }

    public boolean isOpenGesture() {
        return isOpenGesture;
    }

    public void setOpenGesture(boolean isOpenGesture) {
        this.isOpenGesture = isOpenGesture;
    }

    public JSONObject getHeaders() {
        return headers;
    }

    // Converted to a map and passed to the video view each time viewPublic runs.
    public void setHeaders(JSONObject headers) {
        this.headers = headers;
    }

    public JSONObject getOptions() {
        return options;
    }

    public void setOptions(JSONObject options) {
        this.options = options;
    }

    public int getProcess() {
        return mProcess;
    }

    // Start offset in milliseconds; start() seeks to it once, then resets it to 0.
    public void setProcess(int mProcess) {
        this.mProcess = mProcess;
    }

    // Aspect ratio mode for the video view; defaults to 1.
    private int scalingMode = 1;
    private boolean isReplayView = false;
    private boolean isShowProcessView = true;
    private boolean isShowTimeLable = true;
    private boolean isUiLive = false;
    // Derived, not settable: with a single URL it copies isUiLive, otherwise it is inferred from
    // the URL. When true, it disables the resume offset, swipe seeking and the seek row.
    private boolean isPlayerLive = false;
    private boolean isAutoPlay = true;
    private boolean isLoop = true;
    private boolean isSmallOpenGesture = false;
    private boolean isOpenGesture = true;
    // Pending start offset in milliseconds; playUrl does not reset it, so a value set earlier
    // still applies to the next source.
    private int mProcess = 0;

    /**
     * 获得播放器可视化的view视图
     */
    public View getVideoView() {
        return videoView;
    }

    /**
     * 缓存当前播放器播放的时间
     */
    public void setCurrentTimeCache() {
        // Stores the live position so selectVrView can resume there after rebuilding the view.
        currentPosition = ijkPlayer.getCurrentPosition();
    }

    /**
     * 以当前索引重新加载播放器
     */
    public View selectVrView(IControlPLayer control) {
        // Rebuilds the view for the current index, resuming from the cached time.
        return selectVrView(mIndex, control);
    }

    /**
     * 切换到指定索引并从缓存的播放时间继续播放
     */
    public View selectVrView(int index, IControlPLayer control) {
        // Always inflates the full-UI layout, whatever defaultBtn says.
        mControl = control;

        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
        mHandler.removeMessages(MESSAGE_SHOW_PROGRESS);
        mAutoHideRunnable.stop();
        // Playback is stopped before the reference is dropped, so the old view does not keep
        // decoding behind the new one.
        ijkPlayer.stopPlayback();

        ijkPlayer = null;

        // The cached time becomes the start offset: with 75000 ms cached, onPrepared calls start()
        // at once, which seeks to 75000 and clears mProcess.
        mProcess = (int) currentPosition;
        mIndex = index;
        // Makes onPrepared start immediately even when auto play is off, because the user chose
        // this source.
        isSelectQingxidu = true;

        LayoutInflater inflater = LayoutInflater.from(mContext);
        int layid = UZResourcesIDFinder.getResLayoutID("mo_playmodule_using_full_playervr");
        videoView = inflater.inflate(layid, null);

        viewPublic();

        return videoView;
    }

    /**
     * 播放视频
     */
    public View playUrl(String title, JSONArray urlDatas, int index, IControlPLayer control) {

        // Replaces the URL list, title and index; mContext and the previous ijkPlayer must already
        // exist from initVideoView.
        mUrlDatas = urlDatas;
        mTitle = title;
        mIndex = index;
        mControl = control;

        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
        mHandler.removeMessages(MESSAGE_SHOW_PROGRESS);
        mAutoHideRunnable.stop();
        ijkPlayer.stopPlayback();

        ijkPlayer = null;

        // Cleared so onPrepared follows the isAutoPlay setting for this new source.
        isSelectQingxidu = false;

        LayoutInflater inflater = LayoutInflater.from(mContext);
        int layid;

        // defaultBtn picks the layout with the full control UI or the layout without controls;
        // views missing from the chosen layout come back null, which the null checks in viewPublic
        // allow for.
        if (defaultBtn) {
            layid = UZResourcesIDFinder.getResLayoutID("mo_playmodule_using_full_playervr");
            videoView = inflater.inflate(layid, null);
        } else {
            layid = UZResourcesIDFinder.getResLayoutID("mo_playmodule_using_noui_player");
            videoView = inflater.inflate(layid, null);
        }


        viewPublic();

        return videoView;
    }


    /**
     * 初始化视频播放器
     */
    @SuppressLint("ClickableViewAccessibility")
    public View initVideoView(Context context, String title, JSONArray urlDatas, int index,
                              IControlPLayer control) {
        // The only entry point that stores the context, so it must run before playUrl,
        // selectVrView or any method that touches ijkPlayer.
        mControl = control;
        mContext = context;
        mUrlDatas = urlDatas;
        mTitle = title;
        mIndex = index;
        isSelectQingxidu = false;

        LayoutInflater inflater = LayoutInflater.from(mContext);
        int layid;

        if (defaultBtn) {
            layid = UZResourcesIDFinder.getResLayoutID("mo_playmodule_using_full_playervr");
            videoView = inflater.inflate(layid, null);
        } else {
            layid = UZResourcesIDFinder.getResLayoutID("mo_playmodule_using_noui_player");
            videoView = inflater.inflate(layid, null);
        }

        viewPublic();

        return videoView;
    }

    /**
     * 播放器公共代码块
     */
    @SuppressLint("NewApi")
    public void viewPublic() {

        // The lock and the orientation listener of the view this one replaces are let go first,
        // so that onDestroy releases all that was taken.
        keepScreenOn(mContext, false);
        // Each build acquires a new lock, and the field keeps only this latest one.
        keepScreenOn(mContext, true);

        // 屏幕方向监听器
        if (mOrientationSensorUtils != null)
            mOrientationSensorUtils.destory();
        // The context must be an Activity for this cast; the helper is given mHandler so rotation
        // changes arrive there as Surface rotation codes.
        mOrientationSensorUtils = new OrientationSensorUtils((Activity) mContext, mHandler);

        // 音频管理器
        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // The maximum music-stream index, used to turn percentages and swipe fractions into stream
        // volume steps.
        mMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // 虚拟播放器
        ijkPlayer = (BDCloudVideoView) videoView
                .findViewById(UZResourcesIDFinder.getResIdID("surfaceView"));

        // 初始化用户手势
        final GestureDetector gestureDetector = new GestureDetector(mContext,
                new PlayerGestureListener());
        // Every touch on the player goes through here: returning true keeps the rest of the event
        // stream coming to this listener.
        videoView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        // A new touch cancels the pending auto-hide so the panel cannot vanish in
                        // the middle of a gesture.
                        mAutoHideRunnable.stop();
                        break;
                }

                // A tap is consumed by onSingleTapUp, so endGesture runs only when the finger
                // lifts after a swipe; it commits the seek target and restarts the hide timer.
                if (!gestureDetector.onTouchEvent(motionEvent)) {
                    switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            endGesture();
                            break;
                    }
                }
                return true;
            }
        });

        // mIndex must point at an entry of mUrlDatas; each entry gives the "name" shown on the
        // quality button and the "url" to play.
        JSONObject obj = mUrlDatas.optJSONObject(mIndex);
        String qingxiduTitle = obj.optString("name");
        String videoPath = obj.optString("url");

        // 视频格式判断
        if (mUrlDatas.length() == 1) {
            isPlayerLive = isUiLive;
        } else {
            isPlayerLive = UtilsBriteZo.checkIsLive(videoPath);
        }

        loading = (LinearLayout) videoView.findViewById(UZResourcesIDFinder
                .getResIdID("app_video_loading"));

        // Player callbacks arrive here and in the listeners below; onPrepared decides whether
        // playback continues.
        ijkPlayer.setOnPreparedListener(this);
        ijkPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                // Showing the background and the loading view also keeps the panel forced hidden,
                // since operatorPanl treats a visible loading view as still loading.
                if (llbg != null)
                    llbg.setVisibility(View.VISIBLE);
                if (loading != null)
                    loading.setVisibility(View.VISIBLE);
                // 返回按钮显示...
                backBtnIsShowAndHid();
                mControl.playerErrorEnd();
                // Returning true reports the error as handled to the player.
                return true;
            }
        });
        ijkPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                if (llbg != null)
                    llbg.setVisibility(View.VISIBLE);
                mControl.playerCompletion();
            }
        });

        ijkPlayer.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                switch (what) {
                    // The loading view is shown while buffering, which makes operatorPanl and
                    // backBtnIsShowAndHid treat the player as loading.
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                        // 显示 loading
                        if (loading != null)
                            loading.setVisibility(View.VISIBLE);
                        // 返回按钮显示...
                        backBtnIsShowAndHid();
                        // 监听...
                        mControl.bufferingStart();

                        break;
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                        // 隐藏 loading
                        if (loading != null) {
                            loading.setVisibility(View.GONE);
                        }
                        // 返回按钮显示...
                        if (isBackBtn && backBtn != null && topBar != null)
                            backBtn.setVisibility(topBar.getVisibility());
                        // 监听...
                        mControl.bufferingEnd();

                        break;
                }

                return true;
            }
        });
        ijkPlayer.setOnBufferingUpdateListener(new IMediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(IMediaPlayer mp, int percent) {
                // Stored as 0..100 for the secondary progress drawn by syncProgress.
                mCurrentBufferPercentage = percent;
            }
        });

        // 设置视频缩放模式
        ijkPlayer.setAspectRatio(scalingMode);
        ijkPlayer.setPlayerLive(isPlayerLive);
        ijkPlayer.setHeaders(UtilsBriteZo.getMapFromJSON(headers));
        ijkPlayer.setOptions(options);
        ijkPlayer.setVideoPath(videoPath);
        ijkPlayer.setLooping(isLoop);
        // Playback is started straight away; onPrepared later either continues it, applies an
        // offset, or pauses it.
        ijkPlayer.start();

        topBar = (RelativeLayout) videoView.findViewById(UZResourcesIDFinder
                .getResIdID("app_video_top_box"));
        // The bars exist only when the inflated layout contains them.
        if (topBar != null) {
            // 拦截触摸事件
            topBar.setOnTouchListener(new View.OnTouchListener() {
                // Consuming touches on the bar keeps taps on its buttons from reaching videoView's
                // listener and toggling the panel.
                @Override
                public boolean onTouch(View arg0, MotionEvent arg1) {
                    return true;
                }
            });
            // 返回按钮
            backBtn = (ImageView) videoView.findViewById(UZResourcesIDFinder
                    .getResIdID("app_video_finish"));
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The full-screen state is passed so the callback can tell leaving full screen
                    // from leaving the player.
                    mControl.clickBackBtn(isScreenFull);
                }
            });
            // 设置标题
            TextView titleView = (TextView) videoView.findViewById(UZResourcesIDFinder
                    .getResIdID("app_video_title"));
            mControl.setTextStyle(titleView);
            // An empty title keeps the text already in the layout.
            if (!TextUtils.isEmpty(mTitle)) {
                titleView.setText(mTitle);
            }
        }


        bottomBar = (LinearLayout) videoView.findViewById(UZResourcesIDFinder
                .getResIdID("ll_bottom_bar"));
        if (bottomBar != null) {
            // 拦截触摸事件
            bottomBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View arg0, MotionEvent arg1) {
                    return true;
                }
            });
        }

        videoPlay = (ImageView) videoView.findViewById(UZResourcesIDFinder
                .getResIdID("app_video_play"));
        if (videoPlay != null) {
            videoPlay.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The same button toggles play and pause; updatePausePlay keeps its icon in
                    // step on each refresh tick.
                    if (!ijkPlayer.isPlaying()) {
                        start();
                    } else {
                        pause();
                    }
                }
            });
        }

        qingxiduBtn = (TextView) videoView.findViewById(UZResourcesIDFinder
                .getResIdID("app_video_qingxidu"));
        if (qingxiduBtn != null) {
            mControl.setTextStyle(qingxiduBtn);
            qingxiduBtn.setText(qingxiduTitle);
            // 清晰度
            qingxiduBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    View contentView = getPopupWindowContentView(v);

                    // Measured with unspecified specs so the menu's natural height is known before
                    // it is shown.
                    contentView.measure(View.MeasureSpec.UNSPECIFIED,
                            View.MeasureSpec.UNSPECIFIED);
                    int menuHeight = contentView.getMeasuredHeight();
                    int bottomHeight = bottomBar.getHeight();
                    int screenHeight = mContext.getResources().getDisplayMetrics().heightPixels;

                    mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, true);
                    mPopupWindow.setBackgroundDrawable(new ColorDrawable());
                    // y is screenHeight - menuHeight - bottomHeight, so the menu ends just above
                    // the bottom bar when that bar sits at the screen bottom: with 1080, 300 and
                    // 120 the menu spans 660 to 960.
                    mPopupWindow.showAtLocation(v, Gravity.START | Gravity.TOP, v.getLeft(),
                            screenHeight - menuHeight - bottomHeight);
                }
            });
        }
        // 全屏
        fullBtn = (ImageView) videoView.findViewById(UZResourcesIDFinder
                .getResIdID("app_video_full"));
        if (fullBtn != null) {
            fullBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only flips the flag and notifies the callback; action bar and panel changes
                    // come through syncScreenFullState.
                    isScreenFull = isScreenFull ? false : true;
                    mControl.clickFullBtn(isScreenFull);
                }
            });
        }

        // onPrepared sets the bar's maximum to the duration, so its progress values are
        // milliseconds.
        seekBar = (SeekBar) videoView
                .findViewById(UZResourcesIDFinder.getResIdID("app_video_seekBar"));
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(mSeekListener);
        }
        currentTime = (TextView) videoView.findViewById(UZResourcesIDFinder
                .getResIdID("app_video_currentTime_left"));
        mControl.setTextStyle(currentTime);
        endTime = (TextView) videoView.findViewById(UZResourcesIDFinder
                .getResIdID("app_video_endTime_left"));
        mControl.setTextStyle(endTime);

        // 台标
        rllogo = (RelativeLayout) videoView
                .findViewById(UZResourcesIDFinder.getResIdID("app_video_logoimagebar"));
        if (rllogo != null) {
            ImageView logoImage = (ImageView) videoView
                    .findViewById(UZResourcesIDFinder.getResIdID("app_video_logoimage"));
            mControl.onShowLogo(rllogo, logoImage);
        }

        // 缩略图背景
        llbg = (LinearLayout) videoView.findViewById(UZResourcesIDFinder
                .getResIdID("app_video_ll_bg"));
        if (llbg != null) {
            GifImageView ivThumbnail = (GifImageView) videoView
                    .findViewById(UZResourcesIDFinder.getResIdID("app_video_iv_trumb"));
            // The callback fills the thumbnail shown behind the video while loading, paused or
            // finished.
            mControl.onShowThumbnail(ivThumbnail);
        }

        // 返回按钮显示...
        backBtnIsShowAndHid();

        // Initial state: background and loading visible and both bars hidden until the player is
        // prepared and the user taps.
        if (llbg != null)
            llbg.setVisibility(View.VISIBLE);
        if (loading != null)
            loading.setVisibility(View.VISIBLE);
        if (topBar != null)
            topBar.setVisibility(View.GONE);
        if (bottomBar != null)
            bottomBar.setVisibility(View.GONE);

        // Reapplies the action bar for the current mode; its operatorPanl call finds loading
        // visible and forces the panel hidden, resetting isShowControlPanl.
        syncScreenFullState(isScreenFull);

        // Starts orientation listening for the newly built view.
        mOrientationSensorUtils.onResume();
    }

    /**
     * 清晰度
     */
    private View getPopupWindowContentView(View v) {
        // The layout provides fixed slots named menu_item0, menu_item1 and so on, with separators
        // menu_line1 onward; one slot is filled per URL, so the list cannot be longer than the
        // slots the layout provides.
        int layoutId = UZResourcesIDFinder.getResLayoutID("mo_playmodule_popup_content_layout");
        View contentView = LayoutInflater.from(mContext).inflate(layoutId, null);

        for (int i = 0; i < mUrlDatas.length(); i++) {
            String name = mUrlDatas.optJSONObject(i).optString("name");
            int itemIndex = UZResourcesIDFinder.getResIdID("menu_item" + i);
            TextView itemView = (TextView) contentView.findViewById(itemIndex);
            mControl.setTextStyle(itemView);
            itemView.setText(name);
            // The view id is replaced by the list index so the shared click handler can recover
            // which entry was chosen from v.getId().
            itemView.setId(i);
            itemView.setVisibility(View.VISIBLE);
            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mControl.onSelectQingxidu(v.getId());
                }
            });
            // A separator is shown above each item except the first.
            if (i > 0) {
                int lineIndex = UZResourcesIDFinder.getResIdID("menu_line" + i);
                View lineView = contentView.findViewById(lineIndex);
                lineView.setVisibility(View.VISIBLE);
            }
        }
        return contentView;
    }


    // 暂停
    public void pause() {
        // Hides the thumbnail background, pauses, then notifies the callback.
        if (ijkPlayer != null) {
            if (llbg != null) {
                llbg.setVisibility(View.GONE);
            }
            ijkPlayer.pause();
            mControl.clickPauseBtn();
        }
    }

    // 开始
    public void start() {
        // Starts playback and notifies, then applies any pending offset once: with mProcess 30000
        // on a non-live source it seeks to 30000 and clears it, so later calls resume in place; a
        // live source just drops the offset.
        if (ijkPlayer != null) {
            if (llbg != null)
                llbg.setVisibility(View.GONE);

            ijkPlayer.start();
            mControl.clickPlayBtn();

            if (isPlayerLive) {
                mProcess = 0;
            } else if (mProcess > 0) {
                seekTo(mProcess);
                mProcess = 0;
            }
        }
    }

    // 滚动到当前.. 播放
    public void seekTo(int process) {
        // Targets beyond the duration go to 0 rather than to the end, and negative targets go to
        // 0: with a duration of 60000, a target of 90000 seeks to 0.
        if (process > ijkPlayer.getDuration()) {
            process = 0;
        }
        if (process <= 0) {
            process = 0;
        }
        ijkPlayer.seekTo(process);
    }

    // 设置播放速度
    public void setSpeed(float playSpeed) {
        // Speed is clamped to 0.1..1.9: 2.0 becomes 1.9 and 0.05 becomes 0.1.
        if (playSpeed > 1.9f) {
            playSpeed = 1.9f;
        }
        if (playSpeed <= 0.1f) {
            playSpeed = 0.1f;
        }
        ijkPlayer.setSpeed(playSpeed);
    }

    // 获得当前播放时间
    public long getCurrentPosition() {
        return ijkPlayer.getCurrentPosition();
    }

    // 视频总时长
    public long getDuration() {
        return ijkPlayer.getDuration();
    }

    // Takes a percentage 0..100 and scales it to the stream's steps with integer division: with a
    // maximum of 15, 50% gives 750 / 100 = 7.
    public void setStreamVolume(int volume) {
        if (volume > 100) {
            volume = 100;
        }
        if (volume <= 0) {
            volume = 0;
        }
        int streamVolume = mMaxVolume * volume / 100;
        if (streamVolume > mMaxVolume) {
            streamVolume = mMaxVolume;
        } else if (streamVolume < 0) {
            streamVolume = 0;
        }

        // Flags 0 changes the volume without showing the system volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume, 0);
    }


    /*
     * 操作面板事件
	 */
    public void operatorPanl() {
        // 加载时不显示
        if (loading != null) {

            // While loading, the panel is always forced hidden.
            if (loading.getVisibility() == View.VISIBLE) {
                // While loading, the panel stays hidden and the refresh loop and timer stay
                // stopped; this path expects backBtn, topBar and bottomBar to exist whenever the
                // loading view does.
                isShowControlPanl = false;

                backBtn.setVisibility(View.GONE);
                topBar.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
                mHandler.removeMessages(MESSAGE_SHOW_PROGRESS);
                mAutoHideRunnable.stop();
                if (isScreenFull) {
                    mControl.hideActionBar();
                } else {
                    mControl.showActionBar();
                }

                // 返回按钮显示...
                backBtnIsShowAndHid();

                // 不是加载时
            } else {

                // Each call outside loading flips the panel, so a single tap shows it and the next
                // hides it.
                isShowControlPanl = isShowControlPanl ? false : true;

                if (isShowControlPanl) {

                    if (isTopView) {
                        topBar.setVisibility(View.VISIBLE);
                    } else {
                        topBar.setVisibility(View.GONE);
                    }

                    // 返回按钮显示...
                    backBtnIsShowAndHid();

                    // The quality button appears only in full screen and only when there is more
                    // than one URL; the small view shows the full-screen button only if isFullBtn
                    // is set.
                    if (isScreenFull) {
                        if (mUrlDatas.length() == 1) {
                            qingxiduBtn.setVisibility(View.GONE);
                        } else {
                            qingxiduBtn.setVisibility(View.VISIBLE);
                        }

                        fullBtn.setVisibility(View.VISIBLE);
                    } else {
                        qingxiduBtn.setVisibility(View.GONE);

                        if (isFullBtn) {
                            fullBtn.setVisibility(View.VISIBLE);
                        } else {
                            fullBtn.setVisibility(View.GONE);
                        }
                    }

                    // Live sources hide the seek row (INVISIBLE keeps its space) and remove the
                    // time labels (GONE).
                    if (isUiLive) {

                        findViewByIdPublic("app_video_ll_seek").setVisibility(View.INVISIBLE);
                        findViewByIdPublic("app_video_lift").setVisibility(View.GONE);

                    } else if (isPlayerLive) {

                        findViewByIdPublic("app_video_ll_seek").setVisibility(View.INVISIBLE);
                        findViewByIdPublic("app_video_lift").setVisibility(View.GONE);

                    } else {
                        // 进度条
                        if (isShowProcessView) {
                            findViewByIdPublic("app_video_ll_seek").setVisibility(View.VISIBLE);
                        } else {
                            findViewByIdPublic("app_video_ll_seek").setVisibility(View.INVISIBLE);
                        }
                        // 时间标签
                        if (isShowTimeLable) {
                            findViewByIdPublic("app_video_lift").setVisibility(View.VISIBLE);
                        } else {
                            findViewByIdPublic("app_video_lift").setVisibility(View.GONE);
                        }

                    }


                    bottomBar.setVisibility(View.VISIBLE);

                    updatePausePlay();

                    // Starts the refresh loop, which keeps rescheduling itself while the panel is
                    // shown and the user is not dragging.
                    mHandler.sendEmptyMessage(MESSAGE_SHOW_PROGRESS);

                    // Schedules the hide after 5 s; the hide comes back into operatorPanl and
                    // takes the branch below.
                    mAutoHideRunnable.start();

                } else {
                    backBtn.setVisibility(View.GONE);
                    topBar.setVisibility(View.GONE);
                    bottomBar.setVisibility(View.GONE);

                    // Stops the refresh loop and the timer; stop also clears mShouldAutoHide so
                    // the next start can schedule again.
                    mHandler.removeMessages(MESSAGE_SHOW_PROGRESS);

                    mAutoHideRunnable.stop();
                }

                if (isScreenFull) {
                    mControl.hideActionBar();
                } else {
                    mControl.showActionBar();
                }
            }
        }
    }

    // 视频暂停播放按钮更新
    private void updatePausePlay() {
        // A playing player shows the pause icon and a paused one shows the play icon.
        if (ijkPlayer.isPlaying()) {
            videoPlay
                    .setImageResource(UZResourcesIDFinder
                            .getResDrawableID("mo_playmodule_player_icon_media_pause"));
        } else {
            videoPlay
                    .setImageResource(UZResourcesIDFinder
                            .getResDrawableID("mo_playmodule_player_icon_media_play"));
        }
    }

    /*
     * 销毁事件
	 */
    public void onDestroy() {
        // Handler messages and the timer are cleared first so nothing touches the views after
        // playback stops; clearing the shared instance makes the next obtain build a fresh one.
        mHandler.removeMessages(MESSAGE_SHOW_PROGRESS);
        mAutoHideRunnable.stop();
        mOrientationSensorUtils.destory();
        ijkPlayer.stopPlayback();
        keepScreenOn(mContext, false);
        ijkPlayerManager = null;
    }

    // Only pauses or starts the player; it leaves the panel, the callbacks and any pending
    // mProcess offset untouched.
    public void onPause() {
        ijkPlayer.pause();
    }

    public void onResume() {
        ijkPlayer.start();
    }

	/*
     * 获取当前播放时间
	 */

    public void getCurrentTime() {
        // Same effect as setCurrentTimeCache: caches the position for selectVrView and returns
        // nothing.
        currentPosition = ijkPlayer.getCurrentPosition();
    }

    // 控制面板显示5秒后自动隐藏
    private class AutoHideRunnable implements Runnable {

        /**
         * Delay in milliseconds before a shown panel hides itself.
         */
        private int AUTO_HIDE_INTERVAL = 5000;
        /**
         * True while a hide is scheduled; start() schedules only when it is false, so repeated
         * start calls keep the first deadline, and a new touch calls stop() to clear it.
         */
        private boolean mShouldAutoHide = false;

        public void start() {
            // Each start also triggers an immediate progress refresh.
            mHandler.sendEmptyMessage(MESSAGE_SHOW_PROGRESS);
            if (!mShouldAutoHide) {
                mShouldAutoHide = true;

                mHandler.removeCallbacks(this);
                mHandler.postDelayed(this, AUTO_HIDE_INTERVAL);
            }
        }

        public void stop() {
            if (mShouldAutoHide) {
                mHandler.removeCallbacks(this);

                mShouldAutoHide = false;
            }
            // Stopping also closes the quality menu.
            if (mPopupWindow != null)
                mPopupWindow.dismiss();
        }

        @Override
        public void run() {
            if (mShouldAutoHide) {
                mHandler.removeCallbacks(this);

                // Hiding goes through operatorPanl, whose toggle turns a shown panel off.
                if (isShowControlPanl) {
                    operatorPanl();
                }
            }
        }

    }

    /*
     * 屏幕状态改变事件
	 */
    public void syncScreenFullState(boolean isfull) {
        // Records the mode, updates the action bar, then calls operatorPanl, which flips the
        // panel: a shown panel is hidden and a hidden one is shown, unless loading forces it
        // hidden.
        isScreenFull = isfull;

        if (isScreenFull) {
            mControl.hideActionBar();
        } else {
            mControl.showActionBar();
        }

        operatorPanl();
    }

    /*
     * 进度条监听
	 */
    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // During a drag only the time label follows the thumb; the seek happens on release.
            if (fromUser) {
                currentTime.setText(generateTime(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            isDragging = true;
            // The refresh loop is stopped so it does not move the thumb while it is held.
            mHandler.removeMessages(MESSAGE_SHOW_PROGRESS);

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Progress is already in milliseconds because the bar's maximum is the duration; this
            // seek skips the clamping in seekTo.
            ijkPlayer.seekTo(seekBar.getProgress());

            mHandler.removeMessages(MESSAGE_SHOW_PROGRESS);
            isDragging = false;
            // The refresh restarts after 1 s, giving the seek time to take effect before the bar
            // is synced again.
            mHandler.sendEmptyMessageDelayed(MESSAGE_SHOW_PROGRESS, 1000);
        }
    };

    private void endGesture() {
        // Clears the volume baseline so the next swipe reads the current level again.
        volume = -1;

        // 定位播放器播放时间
        if (newPosition >= 0) {
            // Only one pending seek message is kept, and it is applied once the finger lifts
            // rather than on every scroll event.
            mHandler.removeMessages(MESSAGE_SEEK_NEW_POSITION);
            mHandler.sendEmptyMessage(MESSAGE_SEEK_NEW_POSITION);
        }

        // 隐藏进度显示框
        mHandler.removeMessages(MESSAGE_HIDE_CENTER_BOX);
        // The feedback boxes stay up for 500 ms after the gesture ends.
        mHandler.sendEmptyMessageDelayed(MESSAGE_HIDE_CENTER_BOX, 500);

        // 重新开始自动隐藏计时
        if (mAutoHideRunnable != null)
            mAutoHideRunnable.start();
    }

    private SeekBar seekBar;
    private int mCurrentBufferPercentage = 0;

    // 视频进度控制显示
    private long syncProgress() {
        // Returns 0 when dragging or when there is no player or seek bar; otherwise it returns the
        // position, which the handler uses to align the next tick.
        long position = 0;
        if (!isDragging && ijkPlayer != null && seekBar != null) {
            // 获得当前播放时间
            position = ijkPlayer.getCurrentPosition();
            // 视频总时长
            long duration = ijkPlayer.getDuration();
            // 更新进度条
            seekBar.setProgress((int) position);
            // Buffer percentage is 0..100 and the bar's max is the duration in milliseconds: 50%
            // of a 120 s video gives secondary progress 60000.
            seekBar.setSecondaryProgress((int) (duration * mCurrentBufferPercentage / 100));

            currentTime.setText(generateTime(position));

            endTime.setText(generateTime(duration));
        }
        return position;
    }

    @SuppressLint("DefaultLocale")
    private String generateTime(long time) {
        // Milliseconds become h:mm:ss only when an hour is reached: 3725000 gives 01:02:05 and
        // 125000 gives 02:05.
        int totalSeconds = (int) (time / 1000);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        return hours > 0 ? String.format("%02d:%02d:%02d", hours, minutes, seconds)
                : String.format("%02d:%02d", minutes, seconds);
    }

    // 保持屏幕长亮状态
    public void keepScreenOn(Context context, boolean on) {
        // true creates and acquires a new lock, replacing the field; false releases the current
        // lock if there is one and clears the field.
        if (on) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // With ON_AFTER_RELEASE, releasing the lock resets the user activity timer, so the
            // screen stays on a little longer afterwards.
            wakeLock = pm.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE), "==KeepScreenOn==");
            wakeLock.acquire();
        } else {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        }
    }

    public View findViewByIdPublic(String id) {
        // Returns null when the id is not in the current layout.
        return videoView.findViewById(UZResourcesIDFinder.getResIdID(id));
    }

    // 返回按钮显示...
    public void backBtnIsShowAndHid() {

        // In full screen, or when isBackBtn is set, the top-left slot is widened to 55 dp and the
        // back button is shown while loading, otherwise matching the top bar; in all other cases
        // the slot shrinks to 10 dp and the button is hidden.
        View v = findViewByIdPublic("app_video_topleft");

        if (backBtn != null && v != null) {

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();

            if (isScreenFull) {
                lp.width = UZCoreUtil.dipToPix(55);
                v.setLayoutParams(lp);

                // Relies on loading and topBar being present whenever the back button and its slot
                // are.
                if (loading.getVisibility() == View.VISIBLE) {
                    backBtn.setVisibility(View.VISIBLE);
                } else {
                    backBtn.setVisibility(topBar.getVisibility());
                }
            } else {
                if (isBackBtn) {
                    lp.width = UZCoreUtil.dipToPix(55);
                    v.setLayoutParams(lp);

                    if (loading.getVisibility() == View.VISIBLE) {
                        backBtn.setVisibility(View.VISIBLE);
                    } else {
                        backBtn.setVisibility(topBar.getVisibility());
                    }
                } else {
                    lp.width = UZCoreUtil.dipToPix(10);
                    v.setLayoutParams(lp);

                    backBtn.setVisibility(View.GONE);
                }
            }
        }
    }

    // 播放过程进度更新
    private static final int MESSAGE_SHOW_PROGRESS = 1001;
    // Bound to the main looper, so every case runs on the UI thread and may update views.
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_SHOW_PROGRESS:
                    long pos = syncProgress();
                    if (!isDragging && isShowControlPanl) {
                        msg = obtainMessage(MESSAGE_SHOW_PROGRESS);
                        // The next tick is aligned to the next whole second of play time: at
                        // position 12340 the delay is 660 ms. The loop stops once the panel is
                        // hidden or a drag begins.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                        // Refreshes the play or pause icon on each tick.
                        updatePausePlay();
                    }
                    break;
                case MESSAGE_SEEK_NEW_POSITION:
                    // 非直播视频时才定位
                    if (!isPlayerLive && newPosition >= 0) {
                        ijkPlayer.seekTo((int) newPosition);
                        newPosition = -1;
                    }
                    break;
                // 隐藏中间提示框
                case MESSAGE_HIDE_CENTER_BOX:
                    // Only the fast-forward box is checked; the volume and brightness boxes are
                    // expected to sit in the same layout alongside it.
                    View v = findViewByIdPublic("app_video_fastForward_box");
                    if (v != null) {
                        findViewByIdPublic("app_video_fastForward_box").setVisibility(View.GONE);
                        findViewByIdPublic("app_video_volume_box").setVisibility(View.GONE);
                        findViewByIdPublic("app_video_brightness_box").setVisibility(View.GONE);
                    }
                    break;

                // Rotation messages come from OrientationSensorUtils through this handler and only
                // act in full screen with the default UI.
                case Surface.ROTATION_90:// 横屏旋转右
                    if (isScreenFull && defaultBtn) {
                        mControl.landscapeRight();
                    }
                    break;
                case Surface.ROTATION_270:// 横屏旋转左
                    if (isScreenFull && defaultBtn) {
                        mControl.landscapeLeft();
                    }
                    break;
            }
        }
    };

    public class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Set on each down so that the first scroll of a touch decides the gesture type.
         */
        private boolean isDownTouch;
        /**
         * A swipe that starts in the right half of the view changes volume, one in the left half
         * changes brightness.
         */
        private boolean isVolume;
        /**
         * A mostly horizontal first movement makes the whole swipe a seek.
         */
        private boolean isLandscape;

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Double taps are consumed without any action of their own.
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            isDownTouch = true;
            return super.onDown(e);
        }

        // 手势事件监听
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Swipes work only with the full UI; full screen uses isOpenGesture and the small view
            // uses isSmallOpenGesture. Returning false leaves the event unconsumed.
            if (defaultBtn) {
                boolean gestureSet;
                if (isScreenFull) {
                    gestureSet = isOpenGesture;
                } else {
                    gestureSet = isSmallOpenGesture;
                }
                if (gestureSet) {
                    // Offsets are measured from the touch-down point, so each event carries the
                    // total movement so far rather than the step since the last event.
                    float mOldX = e1.getX(), mOldY = e1.getY();
                    float y = mOldY - e2.getY();
                    float x = mOldX - e2.getX();
                    if (isDownTouch) {
                        // Decided on the first scroll only and kept until the finger lifts.
                        isLandscape = Math.abs(distanceX) >= Math.abs(distanceY);
                        isVolume = mOldX > videoView.getWidth() * 0.5f;// 是否改变声音
                        isDownTouch = false;
                    }

                    // 每次触摸后由第一次scroll决定本次手势调节进度还是音量/亮度，直到离开屏幕
                    if (isLandscape) {
                        if (!isPlayerLive) {
                            // x is oldX minus newX, so a rightward swipe gives a positive fraction
                            // and seeks forward.
                            onProgressSlide(-x / videoView.getWidth());
                        }
                    } else {
                        // y is oldY minus newY, so an upward swipe gives a positive fraction and
                        // raises the level.
                        float percent = y / videoView.getHeight();
                        if (isVolume) {
                            onVolumeSlide(percent);
                        } else {
                            onBrightnessSlide(percent);
                        }
                    }
                    return super.onScroll(e1, e2, distanceX, distanceY);
                }
            }
            return false;
        }

        // 单击
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Toggles the panel and then notifies the callback of the tap.
            operatorPanl();
            mControl.onSingleTapUp();
            return true;
        }
    }

    // Selects the full-UI layout in playUrl and initVideoView, and also enables swipe gestures and
    // rotation handling.
    private boolean defaultBtn = true;

    // 滑动调整进度
    private void onProgressSlide(float percent) {
        long position = ijkPlayer.getCurrentPosition();
        long duration = ijkPlayer.getDuration();
        // A single horizontal swipe across the full view width moves at most 100 seconds, and
        // never further forward than the time left: at position 10 min in a 11 min video, deltaMax
        // is 60000 ms forward and 100000 ms back.
        long deltaMax = percent < 0 ? 100 * 1000 : Math.min(100 * 1000, duration - position);
        // The delta is the swipe fraction times that range: a quarter-width swipe to the left with
        // 100000 ms available gives -25000.
        long delta = (long) (deltaMax * percent);

        newPosition = delta + position;
        // When the target is clamped at 0, delta is reduced to the actual jump: from position
        // 20000 with delta -50000 the target is 0 and the label shows -20s.
        if (newPosition > duration) {
            newPosition = duration;
        } else if (newPosition <= 0) {
            newPosition = 0;
            delta = -position;
        }
        // Whole seconds, truncated toward zero; under one second nothing is shown, but newPosition
        // is still set.
        int showDelta = (int) delta / 1000;
        if (showDelta != 0) {
            findViewByIdPublic("app_video_fastForward_box").setVisibility(View.VISIBLE);
            findViewByIdPublic("app_video_volume_box").setVisibility(View.GONE);
            findViewByIdPublic("app_video_brightness_box").setVisibility(View.GONE);
            String text = showDelta > 0 ? ("+" + showDelta) : "" + showDelta;

            TextView fastForwardView = (TextView) findViewByIdPublic("app_video_fastForward");
            fastForwardView.setText(text + "s");

            TextView fastForwardTargetView = (TextView) findViewByIdPublic("app_video_fastForward_target");
            fastForwardTargetView.setText(generateTime(newPosition) + "/");

            TextView fastForwardAllView = (TextView) findViewByIdPublic("app_video_fastForward_all");
            fastForwardAllView.setText(generateTime(duration));

        }
    }

    // 滑动调整音量
    private void onVolumeSlide(float percent) {
        if (volume == -1) {
            // Baseline taken once per swipe, so the cumulative fraction is applied to the level
            // the swipe started at.
            volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (volume < 0)
                volume = 0;
        }

        // With a maximum of 15, a baseline of 5 and a fraction of 0.4, the index is 6 + 5 = 11,
        // clamped to 0..max.
        int index = (int) (percent * mMaxVolume) + volume;
        if (index > mMaxVolume) {
            index = mMaxVolume;
        } else if (index < 0) {
            index = 0;
        }

        // 变更声音
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);

        // 变更进度条
        int i = (int) (index * 1.0 / mMaxVolume * 100);
        String s = i + "%";
        if (i == 0) {
            s = "off";
        }

        findViewByIdPublic("app_video_fastForward_box").setVisibility(View.GONE);
        findViewByIdPublic("app_video_volume_box").setVisibility(View.VISIBLE);
        findViewByIdPublic("app_video_brightness_box").setVisibility(View.GONE);

        ImageView volumeIcon = (ImageView) findViewByIdPublic("app_video_volume_icon");
        if (i == 0) {
            volumeIcon.setImageResource(UZResourcesIDFinder
                    .getResDrawableID("mo_playmodule_player_volume_off_white_36dp"));
        } else {
            volumeIcon.setImageResource(UZResourcesIDFinder
                    .getResDrawableID("mo_playmodule_player_volume_up_white_36dp"));
        }

        TextView volumeView = (TextView) findViewByIdPublic("app_video_volume");
        volumeView.setText(s);
    }

    // 滑动调整亮度
    private void onBrightnessSlide(float percent) {
        findViewByIdPublic("app_video_fastForward_box").setVisibility(View.GONE);
        findViewByIdPublic("app_video_volume_box").setVisibility(View.GONE);
        findViewByIdPublic("app_video_brightness_box").setVisibility(View.VISIBLE);

        int oldBright = getScreenBrightness();
        // The cumulative fraction times 10 is added to the current system brightness on the 0..255
        // scale: 125 with a fraction of 0.5 becomes 130, shown as 130 * 100 / 255 = 50%.
        int newBright = oldBright + (int) (percent * 10);
        if (newBright > 255) {
            newBright = 255;
        }
        if (newBright < 0) {
            newBright = 1;
        }
        // Writes the system brightness setting, so the change outlasts the player; writing
        // Settings.System needs the WRITE_SETTINGS permission.
        saveScreenBrightness(newBright);

        TextView brightnessView = (TextView) findViewByIdPublic("app_video_brightness");
        brightnessView.setText(newBright * 100 / 255 + "%");
    }

    /*
     * 设置屏幕手动为模式
	 */

    public void setScrennManualMode() {
        ContentResolver contentResolver = mContext.getContentResolver();
        int mode = 0;
        try {
            mode = Settings.System.getInt(contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS_MODE);
            // Only switches to manual when automatic mode is on, so that a written brightness
            // value takes effect; a missing setting is only logged.
            if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                Settings.System.putInt(contentResolver,
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * 获取屏幕的亮度
     **/
    private int getScreenBrightness() {
        // 125 is returned when the system has no brightness value.
        int defVal = 125;
        ContentResolver contentResolver = mContext.getContentResolver();
        return Settings.System.getInt(contentResolver,
                Settings.System.SCREEN_BRIGHTNESS, defVal);
    }

    /**
     * 设置当前屏幕亮度值 0--255
     **/
    private void saveScreenBrightness(int paramInt) {
        // Manual mode is forced before every write.
        setScrennManualMode();
        Settings.System.putInt(mContext.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, paramInt);
    }

    // 视频播放准备
    @Override
    public void onPrepared(IMediaPlayer mp) {

        // After notifying the callback, the bar's maximum is set to the duration in milliseconds
        // and the loading view and back button are hidden; the play decision follows.
        mControl.onPrepared();
        // 设置进度条控制
        if (seekBar != null) {
            seekBar.setMax((int) mp.getDuration());
        }
        if (loading != null)
            loading.setVisibility(View.GONE);
        if (backBtn != null)
            backBtn.setVisibility(View.GONE);

        // 手动选择
        if (isSelectQingxidu) {
            start();
        } else {
            // 自动播放
            if (isAutoPlay) {
                // Playback starts after a 300 ms delay through start(), which also applies any
                // pending offset.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        start();
                    }
                }, 300);
            } else {
                if (llbg != null)
                    llbg.setVisibility(View.VISIBLE);
                // With auto play off, the prepared player is paused and the thumbnail background
                // is shown until the user presses play.
                ijkPlayer.pause();
            }
        }
    }

    private boolean isTopView = true;
    private boolean isFullBtn = true;
    // With the default false, the back button appears only in full screen.
    private boolean isBackBtn = false;

    // True only after selectVrView, so that onPrepared starts the chosen source at once.
    private boolean isSelectQingxidu = false;

    // Index into mUrlDatas of the entry being played.
    private Integer mIndex = 0;
    private String mTitle;
    private JSONArray mUrlDatas;

    // Request headers and player options applied to each newly built view in viewPublic.
    private JSONObject headers;
    private JSONObject options;

}
