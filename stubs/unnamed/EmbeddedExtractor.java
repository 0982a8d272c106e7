// Stand-in for the MP4 extractor that HeifExtractor hands a motion photo's embedded video to (a real
// MP4 extractor would outgrow all its callers). It recognises an MP4 payload by its 'ftyp' box,
// declares one video track with an unseekable map, and reads the payload's top-level boxes to the end.
package unnamed;

public final class EmbeddedExtractor implements Extractor {
    private static final int FTYP = 0x66747970;

    public final ParserFactories parserFactories;

    public final int flags;

    /** The types of the top-level boxes read so far, in order. */
    public final java.util.List<Integer> boxTypes = new java.util.ArrayList<>();

    private final ParsableBytes header = new ParsableBytes(16);

    public EmbeddedExtractor(ParserFactories parserFactories, int flags) {
        this.parserFactories = parserFactories;
        this.flags = flags;
    }

    @Override
    public boolean sniff(ExtractorInput input) {
        if (input.getLength() != -1 && input.getLength() - input.getPeekPosition() < 8) {
            return false;
        }
        input.peekFully(header.data, 0, 8);
        input.resetPeekPosition();
        header.setPosition(4);
        return header.readInt() == FTYP;
    }

    @Override
    public void init(ExtractorOutput output) {
        FormatBuilder format = new FormatBuilder();
        format.mimeType = "video/mp4";
        TrackUtil.setFormat(format, output.track(0, 2));
        output.endTracks();
        // Always unseekable, where an MP4 extractor builds a seek map from the sample tables.
        output.seekMap(new UnseekableSeekMap(-9223372036854775807L));
    }

    /** Reads one top-level box a call: 0 while boxes remain, -1 at the end. */
    @Override
    public int read(ExtractorInput input, PositionHolder positionHolder) {
        if (!input.tryReadFully(header.data, 0, 8, true)) {
            return -1;
        }
        header.setPosition(0);
        long size = header.readUnsignedInt();
        int type = header.readInt();
        int headerSize = 8;
        if (size == 1) {
            input.readFully(header.data, 8, 8);
            size = header.readUnsignedLong();
            headerSize = 16;
        } else if (size == 0) {
            size = input.getLength() - input.getPosition() + 8;
        }
        boxTypes.add(type);
        // Skips the whole box body, so the video track never receives sample data, unlike an MP4
        // extractor, which parses the moov box and writes samples.
        input.skipFully((int) (size - headerSize));
        return 0;
    }

    @Override
    public void seek(long position, long timeUs) {
    }

    @Override
    public void release() {
    }
}
