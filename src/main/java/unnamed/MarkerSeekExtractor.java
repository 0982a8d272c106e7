/*
 * Finds seek points by peeking for frames that start with a fixed 2-byte big-endian marker and
 * pass a header check, taking the value that check writes into positionHolder. getSeekPoint
 * locates two consecutive frames and places the target between, after or before them. Only the
 * peek position moves.
 */
package unnamed;

import java.nio.ByteOrder;

public final class MarkerSeekExtractor implements SeekableExtractor {

    public final PositionHolder positionHolder;

    public final StreamInfo streamInfo;

    public final int frameStartMarker;

    public MarkerSeekExtractor(StreamInfo streamInfo, int frameStartMarker) {
        this.streamInfo = streamInfo;
        this.frameStartMarker = frameStartMarker;
        this.positionHolder = new PositionHolder(0);
    }

    /**
     * Scans byte by byte until a valid header starts at the peek position, leaves the peek there
     * and returns the stored value. If none appears before the last 6 bytes, the peek moves to the
     * end and totalSamples is returned.
     */
    public final long findFrameTimestamp(ExtractorInput extractorInput) {
        boolean found;
        while (true) {
            long peekPosition = extractorInput.getPeekPosition();
            if (peekPosition >= extractorInput.getLength() - 6) {
                break;
            }
            long frameStart = extractorInput.getPeekPosition();
            ParsableBytes buffer = new ParsableBytes(17);
            extractorInput.peekFully(buffer.data, 0, 2);
            if (buffer.peekChar(0, ByteOrder.BIG_ENDIAN) != this.frameStartMarker) {
                extractorInput.resetPeekPosition();
                extractorInput.advancePeekPosition((int) (frameStart - extractorInput.getPosition()));
                found = false;
            } else {
                // peek the rest of the header, stopping early at the end of the input
                int i = 2;
                while (i < 17) {
                    int read = extractorInput.peek(buffer.data, i, 17 - i);
                    if (read == -1) {
                        break;
                    }
                    i += read;
                }
                // The limit tells the header check how many of the 17 bytes actually arrived.
                buffer.setLimit(i);
                // Rewinding to the frame start lets a failed attempt advance exactly one byte and
                // leaves the peek on the frame when it succeeds.
                extractorInput.resetPeekPosition();
                extractorInput.advancePeekPosition((int) (frameStart - extractorInput.getPosition()));
                found = MediaUtil.checkFrameHeader(buffer, this.streamInfo, this.frameStartMarker, this.positionHolder);
            }
            if (found) {
                break;
            }
            extractorInput.advancePeekPosition(1);
        }
        if (extractorInput.getPeekPosition() < extractorInput.getLength() - 6) {
            return this.positionHolder.position;
        }
        extractorInput.advancePeekPosition((int) (extractorInput.getLength() - extractorInput.getPeekPosition()));
        return this.streamInfo.totalSamples;
    }

    @Override
    public final SeekResult getSeekPoint(ExtractorInput extractorInput, long target) {
        long position = extractorInput.getPosition();
        long firstTimestamp = findFrameTimestamp(extractorInput);
        long firstPeekPosition = extractorInput.getPeekPosition();
        // Skipping at least 6 bytes, or the minimum frame size if larger, keeps the second search
        // from finding the first frame again.
        extractorInput.advancePeekPosition(Math.max(6, this.streamInfo.minFrameSize));
        long secondTimestamp = findFrameTimestamp(extractorInput);
        long secondPeekPosition = extractorInput.getPeekPosition();
        // Example: frames at 1000 and 1200 with target 1100 give type 0 at the first frame's
        // offset; target 1300 gives -2 with 1200; target 900 gives -1 with 1000 and the start
        // position.
        if (firstTimestamp <= target && secondTimestamp > target) {
            return new SeekResult(0, -9223372036854775807L, firstPeekPosition);
        }
        if (secondTimestamp <= target) {
            return new SeekResult(-2, secondTimestamp, secondPeekPosition);
        }
        return new SeekResult(-1, firstTimestamp, position);
    }
}
