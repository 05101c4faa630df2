/*
 * Wraps one play url; GLRoomSession builds one for each quality the platform's answer names.
 */
package com.taldelor.live.core.model;

public class VideoUrl {
    private final String playUrl;

    public VideoUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    public String getPlayUrl() {
        return playUrl;
    }
}
