/*
 * Implemented by UnseekableSeekMap, which reports no seeking and position 0 for every time.
 */
package unnamed;

/**
 * Maps a time in the media to the byte position reading starts from.
 */
public interface SeekMap {
    boolean isSeekable();

    long getDurationUs();

    long getPosition(long timeUs);
}
