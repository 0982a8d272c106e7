package unnamed;

/**
 * Shared list support of the extractors, initialised once through ListDefaults.
 */
public final class ListSupport {
}
