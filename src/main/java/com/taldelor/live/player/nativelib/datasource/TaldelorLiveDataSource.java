package com.taldelor.live.player.nativelib.datasource;

/**
 * A stream the native player has opened.
 */
public class TaldelorLiveDataSource {
    private final String url;

    public TaldelorLiveDataSource(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return url;
    }
}
