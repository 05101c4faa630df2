package com.taldelor.live.player.nativelib;

/**
 * The native player was asked to play with no stream open.
 */
public class TaldelorNotLivePlayingException extends Exception {

    public TaldelorNotLivePlayingException(String message) {
        super(message);
    }
}
