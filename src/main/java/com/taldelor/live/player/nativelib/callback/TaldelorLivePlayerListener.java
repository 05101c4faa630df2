package com.taldelor.live.player.nativelib.callback;

import com.taldelor.live.player.nativelib.TaldelorNotLivePlayingException;
import com.taldelor.live.player.nativelib.datasource.TaldelorLiveDataSource;

/**
 * The native player's callbacks, made on its own threads.
 */
public interface TaldelorLivePlayerListener {

    /**
     * @param dataSource the opened stream, null when it could not be opened
     */
    void onTaldelorLiveDataSourceLoaded(TaldelorLiveDataSource dataSource);

    /**
     * @param e null when playback started
     */
    void onTaldelorLivePlay(TaldelorNotLivePlayingException e);

    void onTaldelorLiveStop();

    /**
     * The stream ended or broke off while playing.
     */
    void onTaldelorLiveInterruptDone();

    void onGetVideoSize(int width, int height);
}
