/*
 * Watches display hot-plug from MainActivity while no cast service instance is alive. An added
 * external display gets the presentation, and Dart is told over the method channel; a removed
 * display is reported the same way.
 */
package unnamed

import android.hardware.display.DisplayManager

import com.telvizo.telvizo.MainActivity
import com.telvizo.telvizo.VideokeCastService

/**
 * Reports display hot-plug while no cast service runs; a running service reports through its own
 * CastDisplayListener.
 */
class ActivityDisplayListener(
    private val activity: MainActivity
) : DisplayManager.DisplayListener {

    override fun onDisplayAdded(displayId: Int) {
        // A live service reports through its own listener, so this one stays silent and nothing is
        // reported twice.
        if (VideokeCastService.instance?.get() != null) return
        // Only a display that counts as external is shown and reported, as onResume does.
        if (activity.findExternalDisplays().none { it.displayId == displayId }) return
        VideokeCastService.showPresentation(activity, displayId)
        activity.methodChannel?.invokeMethod("onDisplayAdded", mapOf("displayId" to displayId))
    }

    override fun onDisplayChanged(displayId: Int) {}

    override fun onDisplayRemoved(displayId: Int) {
        if (VideokeCastService.instance?.get() != null) return
        // There is no external-display check here, unlike onDisplayAdded, so the removal of any
        // display id is reported.
        activity.methodChannel?.invokeMethod("onDisplayRemoved", mapOf("displayId" to displayId))
    }
}
