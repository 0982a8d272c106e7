/*
 * Wraps the entry array as given; the constructor does not copy it, so later changes to the array
 * show through.
 */
package unnamed;

/**
 * The metadata entries of a track format.
 */
public final class MetadataList {
    public final MetadataItem[] items;

    public MetadataList(MetadataItem[] items) {
        this.items = items;
    }
}
