package unnamed;

/**
 * Guards branches that a state machine never takes.
 */
public final class MethodCallHandler {
    private MethodCallHandler() {
    }

    public static void unreachable() {
        throw new IllegalStateException("unreachable state");
    }
}
