// Stand-in for Flutter's FlutterInjector (Flutter is not served by any registry): the loader maps a
// Dart asset path to its key in the APK's assets.
package io.flutter;

public final class FlutterInjector {

    public static final class FlutterLoader {
        public String getLookupKeyForAsset(String asset) {
            // Needs no initialisation here, unlike Flutter's loader, which must be started first.
            return "flutter_assets/" + asset;
        }
    }

    private static final FlutterInjector INSTANCE = new FlutterInjector();
    private final FlutterLoader loader = new FlutterLoader();

    public static FlutterInjector instance() {
        return INSTANCE;
    }

    public FlutterLoader flutterLoader() {
        return loader;
    }
}
