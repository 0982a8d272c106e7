/*
 * setFormat only stores the builder on the track, replacing any format it already had.
 */
package unnamed;

/**
 * Track helpers for extractors.
 */
public final class TrackUtil {
    private TrackUtil() {
    }

    public static void setFormat(FormatBuilder format, OutputTrack track) {
        track.format = format;
    }
}
