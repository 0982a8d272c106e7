/*
 * An immutable record of a FLAC stream's STREAMINFO values, all set once by the constructor.
 */
package unnamed;

/**
 * A FLAC stream's STREAMINFO: block and frame sizes, sample rate, channels, bits per sample and
 * total samples.
 */
public final class StreamInfo {
    public final int minBlockSize;
    public final int maxBlockSize;
    public final int minFrameSize;
    public final int maxFrameSize;
    /**
     * sampleRate is in Hz; together with totalSamples it gives the duration, so 441000 samples at
     * 44100 Hz is 10 s.
     */
    public final int sampleRate;
    public final int channels;
    public final int bitsPerSample;
    /**
     * A long, because the FLAC total-samples field is 36 bits wide and can exceed the int range;
     * in FLAC, 0 here means the total is unknown.
     */
    public final long totalSamples;

    public StreamInfo(int minBlockSize, int maxBlockSize, int minFrameSize, int maxFrameSize,
                      int sampleRate, int channels, int bitsPerSample, long totalSamples) {
        this.minBlockSize = minBlockSize;
        this.maxBlockSize = maxBlockSize;
        this.minFrameSize = minFrameSize;
        this.maxFrameSize = maxFrameSize;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitsPerSample = bitsPerSample;
        this.totalSamples = totalSamples;
    }
}
