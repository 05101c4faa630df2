package com.taldelor.live.core.model;

/**
 * A room's state on the platform: recording status 1 while it is live, 0 when not.
 */
public class LiveContext {
    private final int recordingStatus;

    public LiveContext(int recordingStatus) {
        this.recordingStatus = recordingStatus;
    }

    public int getRecordingStatus() {
        return recordingStatus;
    }
}
