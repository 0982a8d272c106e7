/*
 * Every value is fixed at construction. Each part of the file is located by a start and a size,
 * and the still also carries a presentation time, so a reader can cut either part out of the file
 * without parsing the other.
 */
package unnamed;

/**
 * Where the still image and the embedded video of a motion photo lie in its file.
 */
public final class PhotoMetadata implements MetadataItem {
    public final long photoStart;
    public final long photoSize;
    public final long photoPresentationTimeUs;
    public final long videoStart;
    public final long videoSize;

    public PhotoMetadata(long photoStart, long photoSize, long photoPresentationTimeUs, long videoStart, long videoSize) {
        this.photoStart = photoStart;
        this.photoSize = photoSize;
        this.photoPresentationTimeUs = photoPresentationTimeUs;
        this.videoStart = videoStart;
        this.videoSize = videoSize;
    }
}
