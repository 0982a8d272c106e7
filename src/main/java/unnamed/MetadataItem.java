package unnamed;

/**
 * One entry of a track's MetadataList.
 */
public interface MetadataItem {
}
