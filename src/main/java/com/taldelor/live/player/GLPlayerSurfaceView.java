/*
 * Shows a player's video in a TextureView inside a RelativeLayout and passes a Surface built from
 * the view's SurfaceTexture to the GLPlayer, which it holds only weakly. The first SurfaceTexture
 * is saved. Returning false from the destroyed callback keeps it alive, so it can be reattached
 * when the window becomes visible again or the player changes. Whenever the view size, the video
 * size or the display mode changes, a scale matrix keeps the video's aspect for fit, fill, stretch
 * or native-size centring. HostCacheEntry pairs host info with a time-to-live.
 */
package com.taldelor.live.player;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;

import com.taldelor.live.core.utils.TaldelorLog;
import com.taldelor.live.core.utils.NetworkUtil;

import java.lang.ref.WeakReference;

/**
 * 播放器视频层
 */
public class GLPlayerSurfaceView extends RelativeLayout{

    /**
     * Modes read by updateTextureViewSize: fit whole video, stretch to view, fill and crop, or
     * show at native pixel size.
     */
    public static final int SCREEN_FIT = 0;
    public static final int SCREEN_STRETCH = 1;
    public static final int SCREEN_FILL = 2;
    public static final int SCREEN_CENTER = 3;

    private static final String TAG = "GLPlayerSurfaceView";
    /**
     * Held weakly so that the view does not keep the player alive, while GLPlayer holds the view
     * strongly.
     */
    private WeakReference<GLPlayer> mLivePlayer = null;
    private TextureView mTextureView;
    private SurfaceListener mListener = new SurfaceListener();
    /**
     * The first texture made available. It is reused for every later attach, and for restoring the
     * TextureView after its texture was destroyed.
     */
    private SurfaceTexture mSavedSurfaceTexture;
    /**
     * Set when the window becomes visible before any texture exists; cleared once attachSurface
     * has both a player reference and a texture.
     */
    private boolean mRequestNewAttach;
    private int mVideoWidth, mVideoHeight;
    private int mSurfaceWidth, mSurfaceHeight;
    private int mDisplayMode;
    /**
     * Set by the destroyed callback, and required before the saved texture is put back into the
     * TextureView.
     */
    private boolean mLastTextureDestroyed;

    public GLPlayerSurfaceView(Context context) {
        super(context);
        commonInit();
    }

    public GLPlayerSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit();
    }

    public GLPlayerSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GLPlayerSurfaceView(Context context, AttributeSet attrs, int defStyleAttr,
                               int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        commonInit();
    }

    private void commonInit() {
        // Runs before mTextureView exists; the zero sizes make updateTextureViewSize return before
        // it touches the view.
        setDisplayMode(SCREEN_FILL);

        mTextureView = new TextureView(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mTextureView.setLayoutParams(params);
        mTextureView.setSurfaceTextureListener(mListener);

        addView(mTextureView);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) {
            // When a texture is ready, it is saved and attached at once.
            if (mTextureView.isAvailable()) {
                mSavedSurfaceTexture = mTextureView.getSurfaceTexture();
                attachSurface();
            } else if (mSavedSurfaceTexture != null && mLastTextureDestroyed) {
                // Puts the saved texture back after the TextureView lost its own; it survived
                // because the destroyed callback returned false.
                mTextureView.setSurfaceTexture(mSavedSurfaceTexture);
            } else{
                mRequestNewAttach = true;
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops native rendering when the view leaves the window.
        detachSurface();
    }

    public void setDisplayMode(int mode) {
        TaldelorLog.d(TAG, "setDisplayMode " + mode);
        mDisplayMode = mode;
        updateTextureViewSize();
    }

    public int getDisplayMode() {
        return mDisplayMode;
    }

    protected void setLivePlayer(GLPlayer livePlayer) {
        // Acts only when the player really changes. The old player is detached before the new one
        // is attached.
        if (mLivePlayer == null || mLivePlayer.get() != livePlayer) {
            detachSurface();
            if(livePlayer != null) {
                mLivePlayer = new WeakReference<>(livePlayer);
                attachSurface();
            } else {
                mLivePlayer = null;
            }
        }
    }

    protected void setVideoSize(int videoWidth, int videoHeight) {
        TaldelorLog.d(TAG, "setVideoSize " + videoWidth + " " + videoHeight);
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
        updateTextureViewSize();
    }

    private void updateTextureViewSize(int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        updateTextureViewSize();
    }

    private void updateTextureViewSize() {
        // Skips until both the surface size and the video size are known, which also rules out
        // division by zero.
        if (mSurfaceWidth == 0 || mSurfaceHeight == 0 || mVideoWidth == 0 || mVideoHeight == 0) {
            return;
        }

        float sx = 1, sy = 1;
        // Ratio of surface aspect to video aspect. Example: surface 1080×1920 and video 1280×720
        // give 777600 / 2457600 ≈ 0.316. FIT sets sy ≈ 0.316, so the picture is 607.5 px high;
        // FILL sets sx ≈ 3.16, so it is about 3413 px wide.
        float scale = (float) (mSurfaceWidth * mVideoHeight) / (float) (mSurfaceHeight * mVideoWidth);
        switch (mDisplayMode) {
            case SCREEN_FIT:
                if (scale > 1) {
                    sx = 1 / scale;
                } else if (scale < 1) {
                    sy = scale;
                }
                break;
            case SCREEN_STRETCH:
                sx = sy = 1.0f;
                break;
            case SCREEN_FILL:
                if (scale > 1) {
                    sy = scale;
                } else if (scale < 1) {
                    sx = 1 / scale;
                }
                break;
            case SCREEN_CENTER:
                // Native size relative to the surface: for example, a 640×360 video on 1080×1920
                // gives sx ≈ 0.593 and sy = 0.1875.
                sx = (float)mVideoWidth / mSurfaceWidth;
                sy = (float)mVideoHeight / mSurfaceHeight;
        }

        TaldelorLog.d(TAG, "updateTextureViewSize: scaleX " + sx + " scaleY " + sy);
        Matrix m = new Matrix();
        // Pivoting on the surface centre keeps the scaled picture centred, and the overflow is
        // cropped evenly on both sides.
        m.setScale(sx, sy, mSurfaceWidth / 2, mSurfaceHeight / 2);
        mTextureView.setTransform(m);
    }

    private void detachSurface() {
        if (mLivePlayer != null) {
            GLPlayer livePlayer = mLivePlayer.get();
            // The weak reference may have been cleared if the player was collected.
            if(mLivePlayer != null && livePlayer != null) {
                livePlayer.detachSurface();
            }
        }
    }

    private void attachSurface() {
        if (mLivePlayer != null && mSavedSurfaceTexture != null) {
            GLPlayer livePlayer = mLivePlayer.get();
            if(livePlayer != null) {
                // Each attach wraps the saved texture in a new Surface.
                livePlayer.attachSurface(new Surface(mSavedSurfaceTexture));
            }
            mRequestNewAttach = false;
        }
    }

    final class SurfaceListener implements TextureView.SurfaceTextureListener {
        private GLPlayerSurfaceView surfaceView;

        private SurfaceListener(){
            surfaceView = GLPlayerSurfaceView.this;
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            TaldelorLog.d(TAG, "onSurfaceTextureAvailable " + width + " " + height);
            surfaceView.updateTextureViewSize(width, height);
            // Only the first texture is kept; later attaches reuse the saved one.
            if (surfaceView.mSavedSurfaceTexture == null) {
                surfaceView.mSavedSurfaceTexture = surface;
            }
            surfaceView.attachSurface();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            TaldelorLog.d(TAG, "onSurfaceTextureSizeChanged " + width + " " + height);
            surfaceView.updateTextureViewSize(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            TaldelorLog.d(TAG, "onSurfaceTextureDestroyed");
            surfaceView.mLastTextureDestroyed = true;
            // When it returns false, TextureView does not release the texture, so the saved one
            // survives for reattachment. When it returns true (nothing saved), TextureView
            // releases it.
            return surfaceView.mSavedSurfaceTexture == null;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    }


    /**
     * Stores host info with a time-to-live counted from construction. The cache argument is not
     * stored.
     */
    class HostCacheEntry
    {
        public HostCacheEntry(DNSCache cache, int ttl, NetworkUtil.HostInfo info)
        {
            hostInfo = info;
            ttlSeconds = ttl;
            addedAt = System.currentTimeMillis();
        }
        /**
         * The constructor always overwrites this default of 60.
         */
        private int ttlSeconds = 60;
        private long addedAt;

        public boolean isExpired()
        {
            // An entry expires once addedAt + ttl × 1000 ms ≤ now; for example, ttl 60 added at t
            // expires from t + 60000 ms, and ttl 0 expires immediately.
            return addedAt + ttlSeconds * 1000 <= System.currentTimeMillis();
        }
        NetworkUtil.HostInfo hostInfo;
    }
}
