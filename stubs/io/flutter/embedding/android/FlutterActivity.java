// Stand-in for Flutter's FlutterActivity (Flutter is not served by any registry): it makes the
// engine, lets the subclass configure it and shows a FlutterView attached to it.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
        flutterEngine.getDartExecutor().executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
        FlutterView view = new FlutterView(this, new FlutterTextureView(this));
        view.attachToFlutterEngine(flutterEngine);
        setContentView(view);
    }

    /**
     * Empty here, where Flutter's FlutterActivity registers the generated plugins, so a subclass
     * must add any plugin itself.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (flutterEngine != null) flutterEngine.destroy();
    }
}
