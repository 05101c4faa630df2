/*
 * A SurfaceView that owns one MediaPlayer at a time, registers itself for all of that player's
 * callbacks, and forwards them to IMediaPlayer listeners with itself as the player. setVideoPath
 * replaces the player and prepares it asynchronously. A start, seek or speed requested before
 * preparation is kept in mTargetState, mSeekWhenPrepared and mSpeed, and onPrepared applies it.
 * The surface callbacks attach or detach the display whenever the surface comes or goes, whichever
 * happens first. Headers, options and looping are read when setVideoPath builds the player.
 */
package com.britezo.videoplayer.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * 视频播放视图：用 android.media.MediaPlayer 在自己的 Surface 上播放，
 * 并把播放器事件以 IMediaPlayer 的形式交给监听者
 */
public class BDCloudVideoView extends SurfaceView implements IMediaPlayer, SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnVideoSizeChangedListener {

    /**
     * isInPlaybackState admits PREPARED, PLAYING, PAUSED and COMPLETED; ERROR, IDLE and PREPARING
     * block every call into the player.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_COMPLETED = 5;

    private MediaPlayer mMediaPlayer;
    private SurfaceHolder mSurfaceHolder;
    // What the player is doing, and what the caller has asked of it; a start() before the
    // player is prepared is carried out once it is.
    private int mCurrentState = STATE_IDLE;
    private int mTargetState = STATE_IDLE;
    /**
     * 0 means no pending seek, so a request to seek to 0 before preparation is not replayed.
     */
    private int mSeekWhenPrepared;
    private float mSpeed = 1f;
    /**
     * Kept so that each new player in setVideoPath loops as last asked.
     */
    private boolean mLooping;
    private boolean mPlayerLive;
    /**
     * Defaults to 0, which stretches.
     */
    private int mAspectRatio;
    private int mVideoWidth;
    private int mVideoHeight;
    private Map<String, String> mHeaders = new HashMap<String, String>();

    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;
    private IMediaPlayer.OnInfoListener mOnInfoListener;
    private IMediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;

    public BDCloudVideoView(Context context) {
        this(context, null);
    }

    public BDCloudVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener l) {
        mOnInfoListener = l;
    }

    public void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener l) {
        mOnBufferingUpdateListener = l;
    }

    /**
     * 0 stretches the video over the view; any other mode fits it inside, keeping its aspect.
     */
    public void setAspectRatio(int aspectRatio) {
        mAspectRatio = aspectRatio;
        // Makes onMeasure run again with the new mode.
        requestLayout();
    }

    /**
     * A live stream has no timeline: seeks are ignored.
     */
    public void setPlayerLive(boolean live) {
        mPlayerLive = live;
    }

    public void setHeaders(Map<String, String> headers) {
        // Replaces every header, including a User-Agent from setOptions, so setOptions has to come
        // after setHeaders.
        mHeaders.clear();
        if (headers != null) {
            mHeaders.putAll(headers);
        }
    }

    /**
     * ijkplayer's player options. The one that MediaPlayer has a counterpart for is user_agent,
     * which is sent as the User-Agent header; the decoder options have none.
     */
    public void setOptions(JSONObject options) {
        if (options != null && options.has("user_agent")) {
            mHeaders.put("User-Agent", options.optString("user_agent"));
        }
    }

    public void setVideoPath(String path) {
        // mTargetState is left as it was: after a start(), the new path plays once prepared; after
        // stopPlayback it waits for start().
        mSeekWhenPrepared = 0;
        // Drops the old player and returns the state to IDLE.
        release();
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnVideoSizeChangedListener(this);
        try {
            mMediaPlayer.setDataSource(getContext(), Uri.parse(path), mHeaders);
            mMediaPlayer.setLooping(mLooping);
            // With no surface yet, surfaceCreated attaches the display later.
            if (mSurfaceHolder != null) {
                mMediaPlayer.setDisplay(mSurfaceHolder);
            }
            mMediaPlayer.prepareAsync();
            mCurrentState = STATE_PREPARING;
        } catch (IOException | IllegalArgumentException e) {
            // A bad uri or an unreadable source is reported through onError, which sets
            // STATE_ERROR and calls the error listener straight away.
            onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public void setLooping(boolean looping) {
        mLooping = looping;
        if (mMediaPlayer != null) {
            mMediaPlayer.setLooping(looping);
        }
    }

    public void start() {
        // Before preparation only the target is recorded; onPrepared calls start again.
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
            // Speed is applied after every start, including the one onPrepared makes.
            applySpeed();
        }
        mTargetState = STATE_PLAYING;
    }

    public void pause() {
        // Recording PAUSED as the target also keeps onPrepared from starting playback.
        if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mCurrentState = STATE_PAUSED;
        }
        mTargetState = STATE_PAUSED;
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    public void stopPlayback() {
        release();
        mTargetState = STATE_IDLE;
    }

    public long getCurrentPosition() {
        return isInPlaybackState() ? mMediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public long getDuration() {
        // MediaPlayer reports -1 when it knows no duration; that is clamped to 0.
        return isInPlaybackState() ? Math.max(mMediaPlayer.getDuration(), 0) : 0;
    }

    public void seekTo(int msec) {
        // On a live stream the seek is dropped, not kept for later.
        if (mPlayerLive) {
            return;
        }
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(msec);
            mSeekWhenPrepared = 0;
        } else {
            mSeekWhenPrepared = msec;
        }
    }

    /**
     * Taken at once while playing, otherwise when playback starts: MediaPlayer starts playing on
     * a new speed.
     */
    public void setSpeed(float speed) {
        mSpeed = speed;
        if (isPlaying()) {
            applySpeed();
        }
    }

    private void applySpeed() {
        mMediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(mSpeed));
    }

    private boolean isInPlaybackState() {
        // A released player (null) counts as not ready too.
        return mMediaPlayer != null && mCurrentState != STATE_ERROR
                && mCurrentState != STATE_IDLE && mCurrentState != STATE_PREPARING;
    }

    private void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // IDLE even when there was no player to release.
        mCurrentState = STATE_IDLE;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mCurrentState = STATE_PREPARED;
        // Layout follows the prepared video's size before the listener hears of it.
        onVideoSizeChanged(mp, mp.getVideoWidth(), mp.getVideoHeight());
        if (mOnPreparedListener != null) {
            mOnPreparedListener.onPrepared(this);
        }
        // The state is PREPARED by now, so seekTo goes straight to the player and clears the
        // pending value.
        if (mSeekWhenPrepared != 0) {
            seekTo(mSeekWhenPrepared);
        }
        if (mTargetState == STATE_PLAYING) {
            start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mCurrentState = STATE_COMPLETED;
        // The target becomes COMPLETED, so a prepare that follows does not start playback without
        // a new start().
        mTargetState = STATE_COMPLETED;
        if (mOnCompletionListener != null) {
            mOnCompletionListener.onCompletion(this);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mCurrentState = STATE_ERROR;
        mTargetState = STATE_ERROR;
        // With no listener the error counts as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return mOnErrorListener == null || mOnErrorListener.onError(this, what, extra);
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Returns false when no listener is set.
        return mOnInfoListener != null && mOnInfoListener.onInfo(this, what, extra);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (mOnBufferingUpdateListener != null) {
            mOnBufferingUpdateListener.onBufferingUpdate(this, percent);
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an EXACTLY or AT_MOST spec this is the spec's size; only UNSPECIFIED falls back to
        // the video size.
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        if (mAspectRatio != 0 && mVideoWidth > 0 && mVideoHeight > 0) {
            // Example: a 1920×1080 video in a 1080×1920 view gives 1920·1920 > 1080·1080, so
            // height = 1080·1080/1920 = 607 and the width stays 1080.
            if (mVideoWidth * height > width * mVideoHeight) {
                height = width * mVideoHeight / mVideoWidth;
            } else {
                width = height * mVideoWidth / mVideoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The player keeps its state without a display until surfaceCreated attaches the next
        // surface.
        mSurfaceHolder = null;
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(null);
        }
    }
}
