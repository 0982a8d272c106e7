// Stand-in for the video_player Flutter plugin (not served by any registry): a plugin the stage
// engine's registry accepts.
package io.flutter.plugins.videoplayer;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

/**
 * Empty, unlike the real plugin, which creates and controls video players.
 */
public class VideoPlayerPlugin implements FlutterPlugin {
}
