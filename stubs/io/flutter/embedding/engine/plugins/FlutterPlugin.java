// Stand-in for Flutter's FlutterPlugin (Flutter is not served by any registry).
package io.flutter.embedding.engine.plugins;

/**
 * Declares neither onAttachedToEngine nor onDetachedFromEngine, which Flutter's interface
 * requires.
 */
public interface FlutterPlugin {
}
