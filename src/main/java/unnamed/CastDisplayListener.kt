/*
 * Receives DisplayManager events for VideokeCastService and turns them into service actions,
 * ignoring the primary display in all three callbacks. A display that is added or changed gets a
 * presentation only when no stage is active. Changes to the active display refresh its wired state
 * and restart a 300 ms debounce. Removing the active display dismisses the presentation, reports a
 * disconnect and lets the service stop if it is idle.
 */
package unnamed

import android.hardware.display.DisplayManager
import android.util.Log

import com.telvizo.telvizo.StageActivity
import com.telvizo.telvizo.VideokeCastService

private const val TAG = "Lyricbox"

class CastDisplayListener(
    private val service: VideokeCastService
) : DisplayManager.DisplayListener {

    override fun onDisplayAdded(displayId: Int) {
        if (displayId == VideokeCastService.primaryDisplayId()) return
        Log.d(TAG, "Service onDisplayAdded: $displayId")
        // If the lookup returns null, no presentation is shown, but the added event is still
        // reported below.
        service.findExternalDisplay(displayId)?.let { display ->
            if (!service.hasActiveStage()) service.showPresentationOn(display)
        }
        val active = VideokeCastService.playbackActive
        service.notifyDisplayEvent("onDisplayAdded", displayId)
    }

    override fun onDisplayChanged(displayId: Int) {
        if (displayId == VideokeCastService.primaryDisplayId()) return
        if (!service.hasActiveStage()) {
            service.findExternalDisplay(displayId)?.let { display ->
                service.showPresentationOn(display)
            }
        } else if (displayId == service.activeDisplayId) {
            service.refreshWiredDisplayState()

            if (StageActivity.isStageActive() || service.stageActivityLaunching) {
                // Debounce repeated change events for the active display.
                service.mainHandler.removeCallbacks(service.dexStabilizeRunnable)
                // Each event cancels the pending run and posts it again, so changes at 0, 100 and
                // 200 ms lead to a single run at about 500 ms.
                service.mainHandler.postDelayed(service.dexStabilizeRunnable, 300)
            }
        }
    }

    override fun onDisplayRemoved(displayId: Int) {
        if (displayId == VideokeCastService.primaryDisplayId()) return
        Log.d(TAG, "Service onDisplayRemoved: $displayId")
        val active = VideokeCastService.playbackActive
        if (displayId == service.activeDisplayId) {
            // The pending stabilize callback is cancelled so it cannot run after the display is
            // gone.
            service.mainHandler.removeCallbacks(service.dexStabilizeRunnable)
            service.dismissPresentationInternal()
            service.notifyDisplayEvent("onDisplayDisconnected", displayId)
            service.stopIfIdle()
        } else if (service.activeDisplayId == -1) {
            service.notifyDisplayEvent("onDisplayRemoved", displayId)
        }
    }
}
