package com.taldelor.live.core.utils;

import android.text.TextUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Takes the resolver's answer as the host's cdn address, keeps it in hostCdnMap and hands it to
 * the waiting CdnResolveCallback; on failure hands on null, so that the url stays as given. Both
 * happen on the manager's handler.
 */
class IpResolveCallback implements Callback {
    private final NGBManager manager;
    private final NGBManager.CdnResolveCallback callback;
    private final String host;

    IpResolveCallback(NGBManager manager, NGBManager.CdnResolveCallback callback, String host) {
        this.manager = manager;
        this.callback = callback;
        this.host = host;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        LogUtil.warn("CDN", "failed to resolve " + host + ": " + e.getMessage());
        deliver(null);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String ip = response.isSuccessful() ? response.body().string().trim() : null;
        response.close();
        deliver(TextUtils.isEmpty(ip) ? null : ip);
    }

    private void deliver(final String ip) {
        manager.handler.post(new Runnable() {
            @Override
            public void run() {
                if (ip != null) {
                    manager.hostCdnMap.put(host, ip);
                }
                if (callback != null) {
                    callback.onCdnIpResolved(ip);
                }
            }
        });
    }
}
