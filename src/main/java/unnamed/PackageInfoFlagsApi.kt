/*
 * Wraps the API 33 PackageInfoFlags type so callers can ask PackageManager for no extra flags.
 */
package unnamed

import android.content.pm.PackageManager

/** Platform calls from API 33. */
object PackageInfoFlagsApi {
    fun noFlags(): PackageManager.PackageInfoFlags = PackageManager.PackageInfoFlags.of(0)
}
