/*
 * Reports a fixed duration but no seeking: every time maps to byte 0, so any seek reads from the
 * start.
 */
package unnamed;

/**
 * A SeekMap that can only start from the beginning.
 */
public final class UnseekableSeekMap implements SeekMap {
    public final long durationUs;

    public UnseekableSeekMap(long durationUs) {
        this.durationUs = durationUs;
    }

    @Override
    public boolean isSeekable() {
        return false;
    }

    @Override
    public long getDurationUs() {
        return durationUs;
    }

    @Override
    public long getPosition(long timeUs) {
        // Every timeUs, even a negative one or one past durationUs, gives 0.
        return 0;
    }
}
