/*
 * A one-second tick on the service's main handler that keeps reposting itself until
 * backgroundTickRunning is cleared.
 */
package unnamed

import com.telvizo.telvizo.VideokeCastService

/** While the service's tick runs, calls the tick listener and posts itself again after a period. */
class BackgroundTickRunnable(
    private val service: VideokeCastService
) : Runnable {
    override fun run() {
        if (!service.backgroundTickRunning) return
        VideokeCastService.backgroundTickListener?.invoke()
        // Reposting this same instance lets removeCallbacks(this) cancel a pending tick; a null
        // listener still keeps the loop going.
        service.mainHandler.postDelayed(this, PERIOD_MS)
    }

    companion object {
        const val PERIOD_MS = 1000L
    }
}
