package unnamed

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo

/** Platform calls from API 29. */
object Api29 {
    fun startForegroundWithType(service: Service, notification: Notification) {
        service.startForeground(1042, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
    }
}
