/*
 * Starts a service in the foreground with the media-playback type and the cast service's
 * notification id, through the three-argument startForeground that exists from API 29.
 */
package unnamed

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo
import com.telvizo.telvizo.VideokeCastService

/** Platform calls from API 29. */
object Api29 {
    fun startForegroundWithType(service: Service, notification: Notification) {
        service.startForeground(VideokeCastService.NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
    }
}
