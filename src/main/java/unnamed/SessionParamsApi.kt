/*
 * Marks a PackageInstaller session as requested by the user and asks that it need no confirmation
 * from the user; setRequireUserAction exists only from API 31, so this must be called only on API
 * 31 and later.
 */
package unnamed

import android.content.pm.PackageInstaller
import android.content.pm.PackageManager

/** Install options of the updater's PackageInstaller session (API 31 and later). */
object SessionParamsApi {
    fun applyInstallOptions(params: PackageInstaller.SessionParams) {
        params.setInstallReason(PackageManager.INSTALL_REASON_USER)
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
    }
}
