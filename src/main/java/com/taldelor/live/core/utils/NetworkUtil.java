package com.taldelor.live.core.utils;

public class NetworkUtil {

    /**
     * A resolved host, named by GLPlayerSurfaceView's HostCacheEntry.
     */
    public static class HostInfo {
    }
}
