/*
 * Wraps one side of an extractor, depending on the constructor. With an input, positions and
 * length are reported relative to startOffset, while every read, skip and peek passes straight
 * through unchanged. With an output, tracks pass through, and the seek map is rewrapped so
 * positions computed inside the payload become file positions. Only the side given to the
 * constructor is set and the other field is null, so an instance serves as just one of the two.
 */
package unnamed;

/**
 * Shows an embedded payload that starts at startOffset as a whole file: as an ExtractorInput its
 * positions count from startOffset, and as an ExtractorOutput the seek positions it is given are
 * shifted back into the enclosing file.
 */
public final class OffsetInput implements ExtractorInput, ExtractorOutput {

    private final ExtractorInput input;

    private final ExtractorOutput output;

    private final long startOffset;

    public OffsetInput(ExtractorInput input, long startOffset) {
        this.input = input;
        this.output = null;
        this.startOffset = startOffset;
    }

    public OffsetInput(long startOffset, ExtractorOutput output) {
        this.input = null;
        this.output = output;
        this.startOffset = startOffset;
    }

    @Override
    public long getPosition() {
        // With startOffset 1000 and the inner read position at 1200, this reports 200.
        return input.getPosition() - startOffset;
    }

    @Override
    public long getPeekPosition() {
        return input.getPeekPosition() - startOffset;
    }

    @Override
    public long getLength() {
        long length = input.getLength();
        // An unknown length stays -1 rather than becoming -1 minus startOffset.
        return length == -1 ? -1 : length - startOffset;
    }

    @Override
    public boolean tryReadFully(byte[] target, int offset, int length, boolean allowEndOfInput) {
        // Byte counts need no shifting; only absolute positions do.
        return input.tryReadFully(target, offset, length, allowEndOfInput);
    }

    @Override
    public void readFully(byte[] target, int offset, int length) {
        input.readFully(target, offset, length);
    }

    @Override
    public void skipFully(int length) {
        input.skipFully(length);
    }

    @Override
    public void peekFully(byte[] target, int offset, int length) {
        input.peekFully(target, offset, length);
    }

    @Override
    public int peek(byte[] target, int offset, int length) {
        return input.peek(target, offset, length);
    }

    @Override
    public void resetPeekPosition() {
        input.resetPeekPosition();
    }

    @Override
    public void advancePeekPosition(int length) {
        input.advancePeekPosition(length);
    }

    @Override
    public OutputTrack track(int id, int type) {
        return output.track(id, type);
    }

    @Override
    public void endTracks() {
        output.endTracks();
    }

    @Override
    public void seekMap(SeekMap seekMap) {
        // The wrapper asks the given map on every call, so it reflects whatever that map answers
        // at the time.
        output.seekMap(new SeekMap() {
            @Override
            public boolean isSeekable() {
                return seekMap.isSeekable();
            }

            @Override
            public long getDurationUs() {
                return seekMap.getDurationUs();
            }

            @Override
            public long getPosition(long timeUs) {
                // With startOffset 1000, an inner seek position of 500 becomes 1500 in the
                // enclosing file; duration and seekability pass through unchanged.
                return seekMap.getPosition(timeUs) + startOffset;
            }
        });
    }
}
