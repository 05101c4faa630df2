/*
 * Tests how each display mode sets the scale in the TextureView child's transform when a video is
 * fitted into its surface. scale selects a mode and reads MSCALE_X and MSCALE_Y from that
 * transform.
 */
package com.taldelor.live.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GLPlayerSurfaceViewTest {

    private static float[] scale(GLPlayerSurfaceView view, int mode) {
        view.setDisplayMode(mode);
        float[] values = new float[9];
        ((TextureView) view.getChildAt(0)).getTransform(null).getValues(values);
        return new float[]{values[Matrix.MSCALE_X], values[Matrix.MSCALE_Y]};
    }

    @Test
    public void displayModesScaleTheVideoToTheSurface() {
        GLPlayerSurfaceView view = new GLPlayerSurfaceView(RuntimeEnvironment.getApplication());
        TextureView texture = (TextureView) view.getChildAt(0);
        // nothing is scaled until both sizes are known
        view.setVideoSize(640, 480);
        assertTrue(texture.getTransform(null).isIdentity());

        // The surface listener is called directly with a 1920×1080 surface, which gives the view
        // both sizes.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1920, 1080);

        // For 640×480 in 1920×1080, the aspects are 1.333 and 1.778, so FIT scales x by
        // 1.333/1.778 = 0.75 and keeps y at 1.
        assertEquals(0.75f, scale(view, GLPlayerSurfaceView.SCREEN_FIT)[0], 0.001f);
        assertEquals(1f, scale(view, GLPlayerSurfaceView.SCREEN_FIT)[1], 0.001f);
        assertEquals(1f, scale(view, GLPlayerSurfaceView.SCREEN_STRETCH)[0], 0.001f);
        assertEquals(1f, scale(view, GLPlayerSurfaceView.SCREEN_STRETCH)[1], 0.001f);
        // FILL keeps x at 1 and scales y by 1.778/1.333 = 1.333, so the video covers the surface.
        assertEquals(1f, scale(view, GLPlayerSurfaceView.SCREEN_FILL)[0], 0.001f);
        assertEquals(1.333f, scale(view, GLPlayerSurfaceView.SCREEN_FILL)[1], 0.001f);
        // CENTER keeps the video at its own pixel size: 640/1920 = 0.333 and 480/1080 = 0.444.
        assertEquals(0.333f, scale(view, GLPlayerSurfaceView.SCREEN_CENTER)[0], 0.001f);
        assertEquals(0.444f, scale(view, GLPlayerSurfaceView.SCREEN_CENTER)[1], 0.001f);

        // a video wider than the surface is fitted by its width
        view.setVideoSize(1600, 400);
        assertEquals(1f, scale(view, GLPlayerSurfaceView.SCREEN_FIT)[0], 0.001f);
        // A 1600×400 video has aspect 4, so FIT keeps x at 1 and scales y by 1.778/4 = 0.444.
        assertEquals(0.444f, scale(view, GLPlayerSurfaceView.SCREEN_FIT)[1], 0.001f);
    }
}
