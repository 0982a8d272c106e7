/*
 * Throws an IllegalArgumentException with no message when a checked condition is false; the class
 * cannot be instantiated.
 */
package unnamed;

/**
 * Argument checks used by the media code.
 */
public final class Assertions {
    private Assertions() {
    }

    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }
}
