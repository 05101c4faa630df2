/*
 * Stand-in for the APICloud engine's utilities (the engine is not rebuilt here): dip to pixels by
 * the display's density.
 */
package com.uzmap.pkg.uzcore;

import android.content.res.Resources;

public class UZCoreUtil {

    public static int dipToPix(int dip) {
        return (int) (dip * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
