// Stand-in for Flutter's FlutterEngine (the engine is not served by any registry). It holds the
// engine's messenger; the navigation and lifecycle channels send to Dart through it, as Flutter does.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.List;

public class FlutterEngine {

    public final class PluginRegistry {
        public final List<FlutterPlugin> added = new ArrayList<>();

        public void add(FlutterPlugin plugin) {
            // Only stores the plugin, where Flutter also calls its onAttachedToEngine.
            added.add(plugin);
        }
    }

    public final class NavigationChannel {
        public void setInitialRoute(String route) {
            dartExecutor.getBinaryMessenger().send("flutter/navigation", "setInitialRoute", route);
        }
    }

    public final class LifecycleChannel {
        public void appIsResumed() {
            dartExecutor.getBinaryMessenger().send("flutter/lifecycle", "AppLifecycleState.resumed", null);
        }
    }

    private final DartExecutor dartExecutor = new DartExecutor(new BinaryMessenger());
    private final PluginRegistry plugins = new PluginRegistry();
    private final NavigationChannel navigationChannel = new NavigationChannel();
    private final LifecycleChannel lifecycleChannel = new LifecycleChannel();
    private boolean destroyed;

    public FlutterEngine(Context context) {
        this(context, null, true);
    }

    /**
     * Ignores every argument and starts nothing, unlike Flutter, which starts the native engine
     * here and registers plugins when asked.
     */
    public FlutterEngine(Context context, String[] dartVmArgs, boolean automaticallyRegisterPlugins) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public NavigationChannel getNavigationChannel() {
        return navigationChannel;
    }

    public LifecycleChannel getLifecycleChannel() {
        return lifecycleChannel;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void destroy() {
        destroyed = true;
    }
}
