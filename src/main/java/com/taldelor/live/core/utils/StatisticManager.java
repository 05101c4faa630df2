/*
 * Keeps one start time per stream number in a concurrent map. Beginning a load records the clock;
 * ending or cancelling it removes the entry, so each begin is measured at most once. Playback
 * figures go out as one JSON object posted through GLConfig.request and tagged with the room of
 * the most recently set session.
 */
package com.taldelor.live.core.utils;

import android.os.SystemClock;

import com.taldelor.live.core.GLConfig;
import com.taldelor.live.core.GLRoomSession;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A player's statistics: how long each stream took to load, and the playback figures it sends to
 * the platform.
 */
public class StatisticManager {
    private static final String TAG = "Statistic";
    /**
     * Start times in ms from elapsedRealtime, keyed by stream only; the url arguments play no part
     * in the key.
     */
    private final Map<Integer, Long> loadStarts = new ConcurrentHashMap<Integer, Long>();
    private GLRoomSession roomSession;

    public void setRoomSession(GLRoomSession roomSession) {
        this.roomSession = roomSession;
    }

    public void beginLoadTimeStatistic(int stream, String url) {
        // A second begin for the same stream replaces the earlier start; elapsedRealtime keeps
        // counting through deep sleep.
        loadStarts.put(stream, SystemClock.elapsedRealtime());
    }

    public void cancelLoadTimeStatistic(int stream, String url) {
        loadStarts.remove(stream);
    }

    /**
     * @return the load time in ms, 0 when no load was begun
     */
    public long endLoadTimeStatistic(int stream, String url, boolean loaded) {
        Long start = loadStarts.remove(stream);
        // Example: begun at 10000 and ended at 10450 gives 450; an end with no begin, or after a
        // cancel, still logs and returns 0.
        long time = start == null ? 0 : SystemClock.elapsedRealtime() - start;
        LogUtil.info(TAG, (loaded ? "loaded " : "failed to load ") + url + " in " + time + " ms");
        return time;
    }

    public void sendPlayerStatistic(int bps, int delay, int videoBuffers, long durationMs) {
        JSONObject statistic = new JSONObject();
        try {
            // Without a session the room goes as an empty string.
            statistic.put("room", roomSession == null ? "" : roomSession.getRoomId());
            statistic.put("bps", bps);
            statistic.put("delay", delay);
            statistic.put("videoBuffers", videoBuffers);
            statistic.put("duration", durationMs);
        } catch (JSONException e) {
            LogUtil.error(TAG, e.getMessage());
            // On a JSON error only the log line is written and nothing is sent.
            return;
        }
        GLConfig.request("/stat/player", null, statistic, null);
    }
}
