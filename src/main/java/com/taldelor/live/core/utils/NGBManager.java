/*
 * Maps hosts to CDN ip addresses and rewrites rtmp, rtmps, http and https urls to go through them.
 * One shared instance keeps hostCdnMap: init() registers hosts with no ip yet, and getCDNUrl()
 * either rewrites a url at once from a known ip or starts an HTTP lookup, handing a
 * CdnResolveCallback along for the rewritten url. A refresh task is first posted a minute after
 * the instance is built, and refreshAllCdnIps() re-requests every registered host with no listener
 * attached.
 */
package com.taldelor.live.core.utils;

import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class NGBManager {
    private static final NGBManager instance = new NGBManager();
    /**
     * Host to ip; a null value means no ip is known yet, which getCDNUrl treats like an
     * unregistered host.
     */
    final Map<String, String> hostCdnMap = new HashMap<>();
    /** The system property that points the cdn resolver elsewhere, for runs and tests. */
    public static final String RESOLVER_PROPERTY = "taldelor.cdn.resolver";
    private final OkHttpClient httpClient;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the singleton, the
     * first thread to use the class, so the refresh task runs there.
     */
    final Handler handler;

    private NGBManager() {
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(2, TimeUnit.SECONDS)
                .readTimeout(2, TimeUnit.SECONDS).build();
        // schedule refreshing of the cdn ips
        handler = new Handler();
        handler.postDelayed(new CdnRefreshTask(this), 60000);
    }

    public static NGBManager getInstance() {
        return instance;
    }

    public void getCDNUrl(String url, OnGetCDNUrlListener listener) {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("url cannot be empty");
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        // An unknown host and a host whose ip is still null both take the lookup path; a url
        // without a host gives a null host, and requestCdnIp then reports null so the url comes
        // back unchanged.
        String cdnIP = hostCdnMap.get(host);
        if (TextUtils.isEmpty(cdnIP)) {
            requestCdnIp(uri.getHost(), new CdnResolveCallback(this, listener, uri));
        } else if (listener != null) {
            String realUrl = resolveCdnUrl(uri, cdnIP);
            Log.d("CDN", "cdn url: " + realUrl);
            listener.onGetCDNUrl(realUrl);
        }
    }

    /**
     * Registers the supplied hosts; their cdn ips are requested on refresh.
     *
     * @param hosts
     */
    public void init(List<String> hosts) {
        if (hosts != null) {
            for (String host : hosts) {
                // Overwrites any ip already stored for a host with null, so repeating init forces
                // a new lookup on the next getCDNUrl.
                hostCdnMap.put(host, null);
            }
        }
    }

    /**
     * Requests the cdn ips of all registered hosts again.
     */
    static void refreshAllCdnIps(NGBManager manager) {
        for (String host : manager.hostCdnMap.keySet()) {
            manager.requestCdnIp(host, null);
        }
    }

    private static String resolveCdnUrl(Uri uri, String cdn) {
        String finalUrl;
        if (TextUtils.isEmpty(cdn)) {
            finalUrl = uri.toString();
        } else {
            String scheme = uri.getScheme().toLowerCase();
            // The original query follows the added parameters, hence the leading & in place of ?.
            String query = uri.getQuery() == null ? "" : "&" + uri.getQuery();
            switch (scheme) {
                case "rtmp":
                case "rtmps":
                    finalUrl = String.format("%s://%s%s?wsiphost=ipdb&wsHost=%s%s", scheme, cdn, uri.getPath(), uri.getHost(), query);
                    break;
                case "http":
                case "https":
                    finalUrl = String.format("%s://%s/%s%s?wsiphost=ipdb%s", scheme, cdn, uri.getHost(), uri.getPath(), query);
                    break;
                default:
                    finalUrl = uri.toString();
            }
        }
        return finalUrl;
    }

    private void requestCdnIp(String host, final CdnResolveCallback callback) {
        if (!TextUtils.isEmpty(host)) {
            final String url = System.getProperty(RESOLVER_PROPERTY, "http://sdkoptedge.chinanetcenter.com");
            Request request = new Request.Builder()
                    .url(url)
                    .header("WS_URL", host + "/")
                    .header("WS_RETIP_NUM", "1")
                    .header("WS_URL_TYPE", "1")
                    .build();
            // enqueue runs the call on OkHttp's own threads, so this returns before any ip is
            // known; the 2 second timeouts from the constructor bound each lookup.
            httpClient.newCall(request).enqueue(new IpResolveCallback(this, callback, host));
        } else if (callback != null) {
            // no host to resolve: the url stays as given
            callback.onCdnIpResolved(null);
        }
    }

    public interface OnGetCDNUrlListener {
        void onGetCDNUrl(String url);
    }

    static class CdnResolveCallback {
        final OnGetCDNUrlListener listener;
        final Uri uri;

        CdnResolveCallback(NGBManager manager, OnGetCDNUrlListener listener, Uri uri) {
            this.listener = listener;
            this.uri = uri;
        }

        /**
         * A null or empty ip still answers the listener, with the url unchanged.
         */
        public void onCdnIpResolved(String ip) {
            if (listener != null) {
                String realUrl = resolveCdnUrl(uri, ip);
                Log.d("CDN", "cdn url: " + realUrl);
                listener.onGetCDNUrl(realUrl);
            }
        }
    }
}
