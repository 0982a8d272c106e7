package unnamed;

/**
 * Substring test used by the display name rules.
 */
public final class StringUtil {
    private StringUtil() {
    }

    public static boolean contains(String text, String part) {
        return text.contains(part);
    }
}
