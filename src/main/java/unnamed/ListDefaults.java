package unnamed;

/**
 * Holds the shared ListSupport.
 */
public final class ListDefaults {
    public static final ListSupport SUPPORT = new ListSupport();

    private ListDefaults() {
    }
}
