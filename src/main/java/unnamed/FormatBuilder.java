/*
 * A plain mutable holder: both fields start null and are assigned directly by whoever builds the
 * format.
 */
package unnamed;

/**
 * The format a track is given: its MIME type and metadata.
 */
public final class FormatBuilder {
    public String mimeType;

    public MetadataList metadata;
}
