/*
 * An immutable triple returned by SeekableExtractor.getSeekPoint. Only type 0 gives a position to
 * read from directly, while -1 and -2 report where the searched point sat relative to the target.
 */
package unnamed;

/**
 * The outcome of a seek search: type 0 found the target (position is where to read), -1 the
 * position searched is past the target and -2 it is before it (timestamp and position say where).
 */
public final class SeekResult {
    public final int type;
    public final long timestamp;
    public final long position;

    public SeekResult(int type, long timestamp, long position) {
        this.type = type;
        this.timestamp = timestamp;
        this.position = position;
    }
}
