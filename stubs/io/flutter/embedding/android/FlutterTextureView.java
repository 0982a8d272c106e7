// Stand-in for Flutter's FlutterTextureView (Flutter is not served by any registry): the surface a
// FlutterView renders into.
package io.flutter.embedding.android;

import android.content.Context;
import android.view.TextureView;

public class FlutterTextureView extends TextureView {
    public FlutterTextureView(Context context) {
        super(context);
    }
}
