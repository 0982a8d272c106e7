/*
 * Two one-line wrappers that pass true to an activity's own lock-screen and turn-screen-on
 * settings, for callers that have checked for API 27.
 */
package unnamed

import android.app.Activity

/** Platform calls from API 27 that show an activity over the lock screen. */
object LockScreenCompat {
    fun showWhenLocked(activity: Activity) = activity.setShowWhenLocked(true)

    fun turnScreenOn(activity: Activity) = activity.setTurnScreenOn(true)
}
