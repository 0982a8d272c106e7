// Stand-in for Flutter's DartExecutor (Dart is not served by any registry): it holds the engine's
// messenger; the entrypoint it is asked to run has no VM to run in.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {

    public static class DartEntrypoint {
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String dartEntrypointFunctionName) {
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }

        public static DartEntrypoint createDefault() {
            return new DartEntrypoint("main");
        }
    }

    private final BinaryMessenger binaryMessenger;

    /**
     * Takes a messenger, where Flutter's DartExecutor is built from the engine's native bridge and
     * asset manager.
     */
    public DartExecutor(BinaryMessenger binaryMessenger) {
        this.binaryMessenger = binaryMessenger;
    }

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }

    /** There is no Dart VM here: the Dart side is played by whoever calls the messenger. */
    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
    }
}
