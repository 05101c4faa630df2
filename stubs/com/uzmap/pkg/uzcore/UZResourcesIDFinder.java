/*
 * Stand-in for the APICloud engine that loads this module (the engine is not rebuilt here): it
 * finds the app's own resource ids by name. The engine hands it the app's context at start; the
 * tests and the example call init(context) in its place.
 */
package com.uzmap.pkg.uzcore;

import android.content.Context;

public class UZResourcesIDFinder {

    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static int getResLayoutID(String name) {
        return getResID(name, "layout");
    }

    public static int getResIdID(String name) {
        return getResID(name, "id");
    }

    public static int getResDrawableID(String name) {
        return getResID(name, "drawable");
    }

    private static int getResID(String name, String type) {
        return sContext.getResources().getIdentifier(name, type, sContext.getPackageName());
    }
}
