package com.taldelor.live.player;

/**
 * A cache of resolved hosts, named by GLPlayerSurfaceView's HostCacheEntry.
 */
class DNSCache {
}
