package unnamed

import android.media.session.MediaSession

/** The cast service's media session callback. */
class MediaSessionCallback : MediaSession.Callback()
