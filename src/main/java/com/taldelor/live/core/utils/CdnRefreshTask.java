package com.taldelor.live.core.utils;

/**
 * Requests the cdn ips of all registered hosts, then again every 60 s.
 */
class CdnRefreshTask implements Runnable {
    private static final long INTERVAL = 60000;
    private final NGBManager manager;

    CdnRefreshTask(NGBManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        NGBManager.refreshAllCdnIps(manager);
        manager.handler.postDelayed(this, INTERVAL);
    }
}
