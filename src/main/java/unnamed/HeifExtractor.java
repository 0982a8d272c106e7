/*
 * Walks top-level boxes until it finds the 'mpvd' box and publishes one image/heic track carrying
 * that box's offsets as metadata. It then hands the box payload to an embedded extractor through
 * views shifted by the payload start. The state field drives read: 0 reads a box header, 1 skips a
 * box, 2 sniffs and sets up the embedded extractor, 3 delegates to it and 4 means finished.
 * startOffset, set when the box is found, links outer and inner positions.
 */
package unnamed;

import java.util.Objects;

public final class HeifExtractor implements Extractor {

    public EmbeddedExtractor innerExtractor;

    public OffsetInput offsetInput;

    public ExtractorInput lastInput;

    public ExtractorOutput output;

    /**
     * Sixteen bytes hold the 8-byte box header plus an optional 64-bit extended size at offset 8.
     */
    public final ParsableBytes buffer = new ParsableBytes(16);

    public int boxType;

    public long boxSize;

    /**
     * Header bytes already consumed for the current box, 8 or 16; zero means the next header has
     * not been read yet.
     */
    public int bytesRead;

    /**
     * Absolute position where the found box's payload starts; -1 until found, as the constructor
     * and seek(0) set it.
     */
    public long startOffset;

    public int state;

    @Override
    public final void seek(long position, long timeUs) {
        // A seek to 0 restarts box scanning and discards the embedded extractor. Other seeks are
        // forwarded unchanged only while delegating and are ignored in every other state.
        if (position == 0) {
            this.state = 0;
            this.bytesRead = 0;
            this.startOffset = -1L;
            this.innerExtractor = null;
        } else if (this.state == 3) {
            this.innerExtractor.seek(position, timeUs);
        }
    }

    @Override
    public final boolean sniff(ExtractorInput extractorInput) {
        // The cast requires an ExtractorInputStream; any other input type throws
        // ClassCastException.
        return MediaUtil.sniffFileType((ExtractorInputStream) extractorInput, true);
    }

    @Override
    public final int read(ExtractorInput extractorInput, PositionHolder positionHolder) throws ContainerException {
        while (true) {
            int i = this.state;
            if (i != 0) {
                if (i != 1) {
                    if (i != 2) {
                        if (i != 3) {
                            if (i != 4) {
                                throw new IllegalStateException("unreachable state");
                            }
                            return -1;
                        }
                        // The offset view is rebuilt only when the caller passes a different input
                        // object, so repeated reads on the same input reuse it.
                        if (this.offsetInput == null || extractorInput != this.lastInput) {
                            this.lastInput = extractorInput;
                            this.offsetInput = new OffsetInput(extractorInput, this.startOffset);
                        }
                        EmbeddedExtractor extractor = this.innerExtractor;
                        Objects.requireNonNull(extractor);
                        int result = extractor.read(this.offsetInput, positionHolder);
                        // When the inner read returns 1, positionHolder holds a position relative
                        // to the payload. Adding startOffset makes it absolute: inner 200 with
                        // startOffset 108 becomes 308.
                        if (result == 1) {
                            positionHolder.position += this.startOffset;
                        }
                        return result;
                    }
                    if (this.innerExtractor == null) {
                        this.innerExtractor = new EmbeddedExtractor(ParserFactories.DEFAULT, 8);
                    }
                    OffsetInput offset = new OffsetInput(extractorInput, this.startOffset);
                    this.offsetInput = offset;
                    // If the payload is not recognised, the tracks end with an unseekable map and
                    // the state becomes 4, so later reads return -1.
                    if (this.innerExtractor.sniff(offset)) {
                        EmbeddedExtractor extractor = this.innerExtractor;
                        long start = this.startOffset;
                        ExtractorOutput extractorOutput = this.output;
                        Objects.requireNonNull(extractorOutput);
                        extractor.init(new OffsetInput(start, extractorOutput));
                        this.state = 3;
                    } else {
                        ExtractorOutput extractorOutput = this.output;
                        Objects.requireNonNull(extractorOutput);
                        extractorOutput.endTracks();
                        this.output.seekMap(new UnseekableSeekMap(-9223372036854775807L));
                        this.state = 4;
                    }
                } else {
                    // Skips what remains of an unwanted box; a 40-byte box with an 8-byte header
                    // skips 32 bytes.
                    extractorInput.skipFully((int) (this.boxSize - this.bytesRead));
                    this.bytesRead = 0;
                    this.state = 0;
                }
                continue;
            }
            if (this.bytesRead == 0) {
                // A false result here, at a box boundary before the box is found, ends the tracks
                // with an unseekable map and finishes.
                if (!extractorInput.tryReadFully(this.buffer.data, 0, 8, true)) {
                    ExtractorOutput extractorOutput = this.output;
                    Objects.requireNonNull(extractorOutput);
                    extractorOutput.endTracks();
                    this.output.seekMap(new UnseekableSeekMap(-9223372036854775807L));
                    this.state = 4;
                    return -1;
                }
                this.bytesRead = 8;
                this.buffer.setPosition(0);
                this.boxSize = this.buffer.readUnsignedInt();
                this.boxType = this.buffer.readInt();
            }
            // a size of 1 means the real size follows as a 64-bit value
            if (this.boxSize == 1) {
                extractorInput.readFully(this.buffer.data, 8, 8);
                this.bytesRead += 8;
                this.boxSize = this.buffer.readUnsignedLong();
            }
            // 'mpvd' box
            if (this.boxType == 1836086884) {
                long position = extractorInput.getPosition();
                this.startOffset = position;
                long headerSize = this.bytesRead;
                // Example: an 8-byte header ending at position 108 with box size 5000 gives
                // offsets 100 (box start) and 108 (payload start) and payload length 4992.
                PhotoMetadata photoMetadata = new PhotoMetadata(0L, position - headerSize, -9223372036854775807L, position, this.boxSize - headerSize);
                ExtractorOutput extractorOutput = this.output;
                Objects.requireNonNull(extractorOutput);
                OutputTrack track = extractorOutput.track(1024, 4);
                FormatBuilder formatBuilder = new FormatBuilder();
                formatBuilder.mimeType = MimeTypeUtil.normalize("image/heic");
                formatBuilder.metadata = new MetadataList(new MetadataItem[]{photoMetadata});
                TrackUtil.setFormat(formatBuilder, track);
                this.state = 2;
            } else {
                this.state = 1;
            }
        }
    }

    @Override
    public final void init(ExtractorOutput extractorOutput) {
        this.output = extractorOutput;
    }

    @Override
    public final void release() {
        this.innerExtractor = null;
    }

    public HeifExtractor() {
        this.startOffset = -1L;
    }
}
