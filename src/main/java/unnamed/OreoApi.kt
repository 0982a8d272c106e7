/*
 * Holds the API 26 calls the cast service makes for its notification channel and audio focus. It
 * looks up the channel by CHANNEL_ID, creates a low-importance channel with a description, no
 * badge, no sound and no vibration, and builds notifications on it. It also builds an audio focus
 * request or abandons one.
 */
package unnamed

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioFocusRequest
import android.media.AudioManager
import com.telvizo.telvizo.VideokeCastService.Companion.CHANNEL_ID

/** Platform calls from API 26 for the cast service's notification and audio focus. */
object OreoApi {
    fun findNotificationChannel(manager: NotificationManager): NotificationChannel? = manager.getNotificationChannel(CHANNEL_ID)

    fun newNotificationChannel(): NotificationChannel = NotificationChannel(CHANNEL_ID, "Videoke cast", NotificationManager.IMPORTANCE_LOW)

    /**
     * These settings only take effect if applied before the channel is first created with
     * NotificationManager.
     */
    fun configureNotificationChannel(channel: NotificationChannel) {
        channel.description = "Keeps the videoke stage and playback running"
        channel.setShowBadge(false)
    }

    /** The channel is silent: no sound and no vibration. */
    fun applyChannelDefaults(channel: NotificationChannel) {
        channel.setSound(null, null)
        channel.enableVibration(false)
    }

    fun notificationBuilder(context: Context): Notification.Builder = Notification.Builder(context, CHANNEL_ID)

    /**
     * AUDIOFOCUS_GAIN asks for focus of unknown duration; abandoning takes the same
     * AudioFocusRequest object that was requested.
     */
    fun audioFocusRequestBuilder(): AudioFocusRequest.Builder = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)

    fun abandonAudioFocusRequest(manager: AudioManager, request: AudioFocusRequest) {
        manager.abandonAudioFocusRequest(request)
    }
}
