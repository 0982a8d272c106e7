/*
 * Carries one deferred action to StageActivity, chosen by a mode code; any mode other than 3 or 4
 * makes run do nothing.
 */
package unnamed

import com.telvizo.telvizo.StageActivity

/** Runs on the stage activity's UI thread: mode 3 re-applies immersive mode, 4 finishes it. */
class ActivityRunnable(
    private val activity: StageActivity,
    private val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            3 -> activity.scheduleImmersiveReapply()
            4 -> activity.finish()
        }
    }
}
