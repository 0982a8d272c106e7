/*
 * Holds the whole input in one byte array, so the length is always known and positions are plain
 * indexes into it. Reads and skips advance position and pull peekPosition along so it never falls
 * behind. Peeks advance only peekPosition. Any copy that would run past the end throws
 * IllegalStateException before a position moves.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * An ExtractorInput over bytes, or over everything an InputStream gives.
 */
public final class ExtractorInputStream implements ExtractorInput {

    private final byte[] data;

    private long position;

    private long peekPosition;

    public ExtractorInputStream(byte[] data) {
        this.data = data;
    }

    public ExtractorInputStream(InputStream stream) {
        try {
            // readAllBytes reads to the end without closing the stream, so closing it is left to
            // the caller; an I/O failure is rethrown unchecked.
            this.data = stream.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public long getPosition() {
        return position;
    }

    @Override
    public long getPeekPosition() {
        return peekPosition;
    }

    @Override
    public long getLength() {
        return data.length;
    }

    @Override
    public boolean tryReadFully(byte[] target, int offset, int length, boolean allowEndOfInput) {
        // False is returned only when the input is already at its end; a partial shortfall throws.
        // With 10 bytes, reading 4 at position 8 throws, and reading at position 10 returns false.
        if (allowEndOfInput && position >= data.length) {
            return false;
        }
        readFully(target, offset, length);
        return true;
    }

    @Override
    public void readFully(byte[] target, int offset, int length) {
        // The copy runs first, so a read that overruns throws before position moves.
        copy(position, target, offset, length);
        skipFully(length);
    }

    @Override
    public void skipFully(int length) {
        if (position + length > data.length) {
            throw new IllegalStateException("end of input at " + data.length);
        }
        position += length;
        // A read that stays behind earlier peeks keeps peekPosition. With position 2 and
        // peekPosition 6, skipping 3 leaves 5 and 6; skipping 5 more moves both to 10.
        peekPosition = Math.max(peekPosition, position);
    }

    @Override
    public void peekFully(byte[] target, int offset, int length) {
        copy(peekPosition, target, offset, length);
        peekPosition += length;
    }

    @Override
    public int peek(byte[] target, int offset, int length) {
        if (peekPosition >= data.length) {
            return -1;
        }
        // Clamps the request to what is left: with 10 bytes, peekPosition 7 and length 5, 3 bytes
        // are copied and 3 is returned.
        int count = (int) Math.min(length, data.length - peekPosition);
        peekFully(target, offset, count);
        return count;
    }

    @Override
    public void resetPeekPosition() {
        peekPosition = position;
    }

    @Override
    public void advancePeekPosition(int length) {
        // Nothing is checked here; going past the end only throws when a later peek or read copies
        // from there.
        peekPosition += length;
    }

    private void copy(long from, byte[] target, int offset, int length) {
        // Rejects a start below 0 or a range ending past the array before anything is copied.
        if (from < 0 || from + length > data.length) {
            throw new IllegalStateException("end of input at " + data.length);
        }
        System.arraycopy(data, (int) from, target, offset, length);
    }
}
