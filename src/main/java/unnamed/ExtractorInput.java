/*
 * Reads and peeks share one byte source. Reading and skipping move the read position. Peeking
 * copies bytes from the peek position without consuming them, so a parser can look ahead, reset
 * the peek position and then read for real.
 */
package unnamed;

/**
 * A readable media input with a read position and a separate peek position that runs ahead of it.
 * Reading past the end throws IllegalStateException, except where a call allows the end.
 */
public interface ExtractorInput {
    long getPosition();

    long getPeekPosition();

    /** The input's length in bytes, or -1 when unknown. */
    long getLength();

    /** Reads length bytes; false when allowEndOfInput and the input ended before the first byte. */
    boolean tryReadFully(byte[] target, int offset, int length, boolean allowEndOfInput);

    void readFully(byte[] target, int offset, int length);

    void skipFully(int length);

    void peekFully(byte[] target, int offset, int length);

    /** Peeks up to length bytes; the number peeked, or -1 at the end of the input. */
    int peek(byte[] target, int offset, int length);

    /**
     * Moves the peek position back to the read position, dropping any look-ahead.
     */
    void resetPeekPosition();

    void advancePeekPosition(int length);
}
