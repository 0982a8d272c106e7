/*
 * A Presentation that shows a Flutter view, driven by the service's secondary engine, on a given
 * display. onCreate builds the view inside a container, makes the window fullscreen, attaches the
 * engine and hands the view and container to the service. It then marks the engine resumed and
 * replays the latest state so the stage starts from current data.
 */
package unnamed

import android.app.Activity
import android.app.Presentation
import android.os.Bundle
import android.view.Display
import android.view.ViewGroup
import android.widget.FrameLayout

import com.telvizo.telvizo.VideokeCastService

import io.flutter.embedding.android.FlutterTextureView
import io.flutter.embedding.android.FlutterView

/** Shows the service's /stage engine on an external display, owned by the host activity. */
class StagePresentation(
    private val service: VideokeCastService,
    host: Activity,
    display: Display
) : Presentation(host, display) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(context)
        // A texture-backed Flutter view; it has no engine yet and is attached to one further down.
        val view = FlutterView(context, FlutterTextureView(context))
        container.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        setContentView(container)
        DisplayClassifier.enterFullscreen(window)
        // The engine is fetched only after the view is in the content view and the window is
        // fullscreen, so it attaches to a view that is already laid out in this window.
        val engine = service.ensureSecondaryEngine(context)
        view.attachToFlutterEngine(engine)
        // The service keeps the view and its container so it can reach them after this
        // presentation has been created.
        service.presFlutterView = view
        service.presentationContainer = container
        // Flutter schedules frames only in the resumed or inactive lifecycle states, so without
        // this call the stage could stay blank.
        engine.lifecycleChannel.appIsResumed()
        // Replays the last state, if any, so the stage starts from current data.
        VideokeCastService.latestState()?.let { service.forwardState(it) }
    }
}
