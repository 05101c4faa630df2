/*
 * Stand-in for the native live player, a decoder and renderer that this project cannot rebuild.
 * It opens the stream URL over HTTP on its own thread and, while playing, reads what arrives and
 * counts it (total size, bitrate, the time since data last came); when the stream ends it reports
 * the interruption. It decodes and draws nothing: it reports no video size, holds no frames in
 * its buffers, and keeps the surface and the mute flag it is given without using them.
 */
package com.taldelor.live.player.nativelib;

import android.content.Context;
import android.view.Surface;

import com.taldelor.live.player.nativelib.callback.TaldelorLivePlayerListener;
import com.taldelor.live.player.nativelib.datasource.TaldelorLiveDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class TaldelorLivePlayerSDK {
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(2, TimeUnit.SECONDS).build();
    private volatile TaldelorLivePlayerListener listener;
    private Call call;
    private InputStream stream;
    // Each open and each stop starts a new session; a thread of an older one reports nothing.
    private int session;
    private volatile long totalSize;
    private volatile long bitrate;
    private volatile long lastDataAt;
    private boolean muted;
    private Surface surface;

    public TaldelorLivePlayerSDK(Context context) {
    }

    public void TaldelorLiveInit() {
        totalSize = 0;
        bitrate = 0;
    }

    public void setListener(TaldelorLivePlayerListener listener) {
        this.listener = listener;
    }

    public void setDataSource(final String url) {
        final int opened;
        synchronized (this) {
            close();
            opened = ++session;
        }
        new Thread("TaldelorLive-open") {
            @Override
            public void run() {
                TaldelorLiveDataSource dataSource = null;
                try {
                    Call c = httpClient.newCall(new Request.Builder().url(url).build());
                    synchronized (TaldelorLivePlayerSDK.this) {
                        if (opened != session) {
                            return;
                        }
                        call = c;
                    }
                    Response response = c.execute();
                    if (response.isSuccessful()) {
                        synchronized (TaldelorLivePlayerSDK.this) {
                            stream = response.body().byteStream();
                        }
                        dataSource = new TaldelorLiveDataSource(url);
                    } else {
                        response.close();
                    }
                } catch (IOException | IllegalArgumentException e) {
                    // not opened: reported as no data source
                }
                TaldelorLivePlayerListener l = listener;
                if (l != null && isSession(opened)) {
                    l.onTaldelorLiveDataSourceLoaded(dataSource);
                }
            }
        }.start();
    }

    public void play() {
        final InputStream in;
        final int playing;
        synchronized (this) {
            in = stream;
            playing = session;
        }
        TaldelorLivePlayerListener l = listener;
        if (in == null) {
            if (l != null) {
                l.onTaldelorLivePlay(new TaldelorNotLivePlayingException("no stream is open"));
            }
            return;
        }
        new Thread("TaldelorLive-read") {
            @Override
            public void run() {
                read(in, playing);
            }
        }.start();
        if (l != null) {
            l.onTaldelorLivePlay(null);
        }
    }

    private void read(InputStream in, int playing) {
        byte[] buffer = new byte[8192];
        long windowStart = System.currentTimeMillis();
        long windowBytes = 0;
        try {
            int n;
            while ((n = in.read(buffer)) != -1) {
                long now = System.currentTimeMillis();
                totalSize += n;
                lastDataAt = now;
                windowBytes += n;
                if (now - windowStart >= 1000) {
                    bitrate = windowBytes * 8 * 1000 / (now - windowStart);
                    windowStart = now;
                    windowBytes = 0;
                }
            }
        } catch (IOException e) {
            // closed by stop(), or broken off: either way the stream is over
        }
        TaldelorLivePlayerListener l = listener;
        if (l != null && isSession(playing)) {
            l.onTaldelorLiveInterruptDone();
        }
    }

    public void stop() {
        synchronized (this) {
            session++;
            close();
        }
        bitrate = 0;
        TaldelorLivePlayerListener l = listener;
        if (l != null) {
            l.onTaldelorLiveStop();
        }
    }

    public void destroy() {
        listener = null;
        stop();
    }

    public void mute() {
        muted = true;
    }

    public void unmute() {
        muted = false;
    }

    public void attachTaldelorLiveSurface(Surface surface) {
        this.surface = surface;
    }

    public void stopTaldelorLiveRenderFrame() {
        surface = null;
    }

    /** Bits per second over the last second of data. */
    public long GetStreamBitrate() {
        return bitrate;
    }

    public long GetStreamTotalSize() {
        return totalSize;
    }

    public long GetVideoBufferCount() {
        return 0;
    }

    public long GetAudioBufferCount() {
        return 0;
    }

    /** Milliseconds since data last arrived. */
    public long GetStreamDelayTime() {
        return lastDataAt == 0 ? 0 : System.currentTimeMillis() - lastDataAt;
    }

    private synchronized boolean isSession(int id) {
        return id == session;
    }

    private void close() {
        if (call != null) {
            // cancelling also breaks off a read that is waiting for data
            call.cancel();
            call = null;
            stream = null;
        }
    }
}
