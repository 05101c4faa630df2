/*
 * Maps each reading from an OrientationEventListener, in degrees, to a Surface rotation. A message
 * whose what is that rotation goes to the handler only when the rotation changes to a landscape
 * one. Nothing is sent until onResume enables the listener, and destory disables it again.
 */
package com.britezo.ijkplayer.module;

import android.app.Activity;
import android.os.Handler;
import android.view.OrientationEventListener;
import android.view.Surface;

/**
 * 屏幕方向监听：设备转到横屏时向 Handler 发送消息，
 * 1 为向右横屏（Surface.ROTATION_90），3 为向左横屏（Surface.ROTATION_270）
 */
public class OrientationSensorUtils {

    private Handler mHandler;
    private OrientationEventListener mListener;
    /**
     * -1 equals no rotation, so the first landscape reading is always sent.
     */
    private int mRotation = -1;

    public OrientationSensorUtils(Activity activity, Handler handler) {
        mHandler = handler;
        mListener = new OrientationEventListener(activity) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }
                // The device turned a quarter to the left shows the display at ROTATION_90, a
                // quarter to the right at ROTATION_270.
                int rotation = Surface.ROTATION_0;
                // The bounds are exclusive. For example, 270 maps to ROTATION_90 (what 1), 90 to
                // ROTATION_270 (what 3), and 225, 315, 180 or 0 to ROTATION_0.
                if (orientation > 225 && orientation < 315) {
                    rotation = Surface.ROTATION_90;
                } else if (orientation > 45 && orientation < 135) {
                    rotation = Surface.ROTATION_270;
                }
                if (rotation != mRotation) {
                    mRotation = rotation;
                    // A return to portrait only records ROTATION_0, so a later turn to the same
                    // landscape side is reported again.
                    if (rotation != Surface.ROTATION_0) {
                        mHandler.sendEmptyMessage(rotation);
                    }
                }
            }
        };
    }

    public void onResume() {
        mListener.enable();
    }

    public void destory() {
        mListener.disable();
    }
}
