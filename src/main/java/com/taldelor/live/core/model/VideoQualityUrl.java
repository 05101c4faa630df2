package com.taldelor.live.core.model;

/**
 * A room's play urls on one CDN line, per quality (null where the room has none), and how many
 * lines the room has.
 */
public class VideoQualityUrl {
    private final int cdnCount;
    private final VideoUrl original;
    private final VideoUrl high;
    private final VideoUrl medium;
    private final VideoUrl low;

    public VideoQualityUrl(int cdnCount, VideoUrl original, VideoUrl high, VideoUrl medium, VideoUrl low) {
        this.cdnCount = cdnCount;
        this.original = original;
        this.high = high;
        this.medium = medium;
        this.low = low;
    }

    public int getCdnCount() {
        return cdnCount;
    }

    public VideoUrl getOriginal() {
        return original;
    }

    public VideoUrl getHigh() {
        return high;
    }

    public VideoUrl getMedium() {
        return medium;
    }

    public VideoUrl getLow() {
        return low;
    }
}
