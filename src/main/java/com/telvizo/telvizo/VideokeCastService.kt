/*
 * Runs a foreground service that drives a second Flutter engine, which renders the "/stage" route
 * on an external display. The stage is shown in a Presentation owned by the host activity, or, as
 * a backup, by launching StageActivity on that display. Companion fields hold the cast and
 * playback flags, listeners, the host activity and the last stage state, and this state is shared
 * with the activities. Companion helpers start the service with intents, and onStartCommand routes
 * on the intent action. Audio focus, the media session, the notification, the background tick and
 * the wake and Wi-Fi locks are re-derived from playbackActive and castActive by
 * syncAudioAndMediaState and syncLocks. Display and audio-device callbacks are posted on the main
 * looper and feed back into these same paths.
 */
package com.telvizo.telvizo

import android.app.Activity
import android.app.ActivityOptions
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.view.Display
import android.widget.FrameLayout
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.videoplayer.VideoPlayerPlugin
import java.lang.ref.WeakReference
import unnamed.ActivityRunnable
import unnamed.Api29
import unnamed.BackgroundTickRunnable
import unnamed.CastDisplayListener
import unnamed.DisplayComparator
import unnamed.CastEventForwarder
import unnamed.MediaSessionCallback
import unnamed.OreoApi
import unnamed.DisplayClassifier
import unnamed.StagePresentation

class VideokeCastService : Service() {

    /**
     * State lives in the companion because onBind returns null: other components reach the service
     * only through these fields and the start intents.
     */
    companion object {
        private const val TAG = "TelviZo"
        private const val ACTION_STOP = "com.telvizo.telvizo.ACTION_STOP_VIDEOKE_SERVICE"
        private const val ACTION_DISMISS_DISPLAY = "com.telvizo.telvizo.ACTION_DISMISS_DISPLAY"
        private const val ACTION_SHOW_DISPLAY = "com.telvizo.telvizo.ACTION_SHOW_DISPLAY"
        private const val EXTRA_DISPLAY_ID = "display_id"
        const val CHANNEL_ID = "videoke_cast_channel"
        const val NOTIFICATION_ID = 1042
        private const val SYNC_CHANNEL_NAME = "com.telvizo.telvizo/presentation_sync"

        /**
         * Set in onCreate and cleared in onDestroy only while it still points at this service, so
         * a newer instance is not wiped. The weak reference does not keep a destroyed service
         * reachable.
         */
        @JvmField
        @Volatile
        var instance: WeakReference<VideokeCastService>? = null

        /**
         * True while a stage is shown or a StageActivity launch is pending. It is cleared by
         * dismissPresentationInternal, onTaskRemoved and failed launches, and together with
         * playbackActive it decides stopIfIdle and the wake lock.
         */
        @JvmField
        @Volatile
        var castActive: Boolean = false

        /**
         * Drives audio focus, media session state, notification text and the background tick. In
         * this class it is only written to false, in onTaskRemoved.
         */
        @JvmField
        @Volatile
        var playbackActive: Boolean = false

        /**
         * Lets syncLocks hold the Wi-Fi lock even when no non-wired cast is running; it is written
         * only through notifyWebRemoteLockState.
         */
        @Volatile
        private var webRemoteClientsActive: Boolean = false

        @JvmField
        @Volatile
        var eventListener: WeakReference<CastEventForwarder>? = null

        /**
         * Invoked at the end of every audio route recovery, whether or not playback is active.
         */
        @JvmField
        @Volatile
        var audioRouteChangedListener: (() -> Unit)? = null

        @JvmField
        @Volatile
        var backgroundTickListener: (() -> Unit)? = null

        /**
         * Owner for StagePresentation and launcher for StageActivity; it is ignored while that
         * activity is finishing or destroyed.
         */
        @JvmField
        @Volatile
        var hostActivity: WeakReference<Activity>? = null

        /**
         * Together with playbackActive, decides in syncBackgroundTick whether the background tick
         * runs.
         */
        @JvmField
        @Volatile
        var isActivityPaused: Boolean = false

        @JvmField
        @Volatile
        var lastStateValue: Any? = null

        /**
         * latestState reads lastStateValue and lastStateMap under this lock.
         */
        @JvmField
        val lastStateLock = Any()

        @JvmField
        val lastStateMap = HashMap<String, Any?>()

        /** Display that must not be used as a cast target. */
        fun primaryDisplayId(): Int = Display.DEFAULT_DISPLAY

        /** Latest state sent to the stage engine: the last whole value, else the merged map. */
        fun latestState(): Any? = synchronized(lastStateLock) { lastStateValue ?: lastStateMap.takeIf { it.isNotEmpty() }?.let { HashMap(it) } }

        /**
         * The flag is stored even when no service runs, and the next syncLocks applies it, for
         * example the one in onCreate.
         */
        fun notifyWebRemoteLockState(clientsActive: Boolean) {
            webRemoteClientsActive = clientsActive
            instance?.get()?.syncLocks()
        }

        /**
         * After startForegroundService the platform expects startForeground soon. onStartCommand
         * calls ensureForeground for every action except ACTION_STOP.
         */
        private fun startService(context: Context, intent: Intent) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
        }

        /** Starts the service, in the foreground on O and later. */
        fun ensureRunning(context: Context) {
            startService(context, Intent(context, VideokeCastService::class.java))
        }

        /** Asks the service to show the stage on the given display. */
        fun showPresentation(context: Context, displayId: Int) {
            startService(context, Intent(context, VideokeCastService::class.java).setAction(ACTION_SHOW_DISPLAY).putExtra(EXTRA_DISPLAY_ID, displayId))
        }

        /**
         * Starts the service when it runs already or an external display is there, so that
         * onStartCommand shows the stage if none is shown.
         */
        fun refreshDisplays(context: Context) {
            // For example, with only the built-in display and no running service, hasExternal is
            // false and nothing is started.
            val dm = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
            val hasExternal = dm?.displays?.any { DisplayClassifier.isExternalDisplay(context, it, primaryDisplayId()) } == true
            if (instance?.get() != null || hasExternal) ensureRunning(context)
        }

        fun setActivityInBackground(inBackground: Boolean) {
            isActivityPaused = inBackground
        }

        /** A running service syncs audio, media session, tick and locks, and stops when idle. */
        fun reconcileState() {
            // Does nothing when no service instance is alive.
            val service = instance?.get() ?: return
            service.syncAudioAndMediaState()
            service.stopIfIdle()
        }

        /** Marks the stage live on that display and resumes the stage engine. */
        fun onStageResumed(activity: StageActivity, displayId: Int) {
            // Clearing stageActivityLaunching makes hasActiveStage rely on
            // StageActivity.isStageActive from now on.
            val service = instance?.get() ?: return
            StageActivity.instance = WeakReference(activity)
            service.stageActivityLaunching = false
            service.activeDisplayId = displayId
            castActive = true
            service.secondaryEngine?.lifecycleChannel?.appIsResumed()
        }

        /** Re-posts the stabilizer so the stage keeps running while its activity is in the background. */
        fun onStageBackgrounded() {
            // Removing the runnable first leaves at most one pending post, using the same 300 ms
            // delay as a fresh launch.
            val service = instance?.get() ?: return
            service.mainHandler.removeCallbacks(service.dexStabilizeRunnable)
            service.mainHandler.postDelayed(service.dexStabilizeRunnable, 300)
        }

        /**
         * A disconnect is sent with no arguments, and other events carry the display id. The event
         * is dropped silently when the listener or its channel is gone.
         */
        private fun dispatchDisplayEvent(displayId: Int, methodName: String) {
            val listener = eventListener?.get() ?: return
            val channel = listener.activity.methodChannel ?: return
            if (methodName == "onDisplayDisconnected") {
                channel.invokeMethod("onDisplayDisconnected", null)
            } else {
                channel.invokeMethod(methodName, mapOf("displayId" to displayId))
            }
        }
    }

    // ---- lifecycle ----

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Callbacks are registered with mainHandler, so they run on the main thread. The syncLocks at
     * the end applies flags set before the service existed.
     */
    override fun onCreate() {
        super.onCreate()
        instance = WeakReference(this)
        displayManager = getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
        displayManager?.registerDisplayListener(displayListener, mainHandler)
        audioManager = getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        val callback = audioDeviceCallback
        if (callback != null) audioManager?.registerAudioDeviceCallback(callback, mainHandler)
        initMediaSession()
        syncLocks()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Stop tears everything down without calling ensureForeground, then ends the service.
        if (intent?.action == ACTION_STOP) {
            stopBackgroundTick()
            abandonAudioFocus()
            updateMediaSessionState(false)
            dismissPresentationInternal()
            stopSelf()
            return START_NOT_STICKY
        }
        // Runs before any action handling so the foreground requirement of startForegroundService
        // is met on every path below.
        ensureForeground()
        syncAudioAndMediaState()
        syncLocks()
        when (intent?.action) {
            // stopIfIdle stops the service only when playbackActive is also false.
            ACTION_DISMISS_DISPLAY -> { dismissPresentationInternal(); stopIfIdle(); return START_NOT_STICKY }
            ACTION_SHOW_DISPLAY -> {
                // A missing extra gives -1, which findExternalDisplay treats as no preference, so
                // the first ranked candidate is used. An id that is not a candidate gives null,
                // and nothing is shown.
                val targetDisplayId = intent?.getIntExtra(EXTRA_DISPLAY_ID, -1) ?: -1
                findExternalDisplay(targetDisplayId)?.let { showPresentationOn(it) }
                return START_NOT_STICKY
            }
        }
        // A plain start shows the stage only when none is up, so repeated ensureRunning calls do
        // not recreate it.
        if (!hasActiveStage()) {
            findExternalDisplay()?.let { showPresentationOn(it) }
        }
        // Not sticky: the system does not restart the service by itself after its process is
        // killed.
        return START_NOT_STICKY
    }

    /**
     * Flags are cleared first, so the syncLocks inside dismissal releases the locks. Passing false
     * suppresses the onPresentationStateChanged event.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        playbackActive = false; castActive = false
        mainHandler.removeCallbacks(audioRouteRecoveryRunnable)
        mainHandler.removeCallbacks(dexStabilizeRunnable)
        stopBackgroundTick(); abandonAudioFocus(); updateMediaSessionState(false)
        dismissPresentationInternal(false); releaseLocks(); stopSelf(); super.onTaskRemoved(rootIntent)
    }

    /**
     * Unregisters the callbacks, tears down audio, session and stage, then the locks. The default
     * dismissal here still reports a hidden stage to Flutter if one was up.
     */
    override fun onDestroy() {
        mainHandler.removeCallbacks(audioRouteRecoveryRunnable)
        try { audioDeviceCallback?.let { cb -> audioManager?.unregisterAudioDeviceCallback(cb) } } catch (_: Throwable) {}
        stopBackgroundTick(); abandonAudioFocus(); releaseMediaSession()
        dismissPresentationInternal()
        try { displayManager?.unregisterDisplayListener(displayListener) } catch (_: Throwable) {}
        releaseLocks()
        try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Throwable) {}
        if (instance?.get() === this) instance = null
        super.onDestroy()
    }

    // ---- fields ----

    private var wifiLock: WifiManager.WifiLock? = null
    /**
     * Created lazily in syncLocks and not reference-counted, so one release frees it whatever
     * number of acquires came before.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private var displayManager: DisplayManager? = null
    /**
     * -1 means no target display.
     */
    @JvmField var activeDisplayId: Int = -1
    /**
     * Built by ensureSecondaryEngine and destroyed on every dismissal, so each new stage starts
     * with a fresh engine.
     */
    @JvmField var secondaryEngine: FlutterEngine? = null
    /**
     * While this is null, forwardState does nothing.
     */
    private var secondarySyncChannel: MethodChannel? = null
    @JvmField var presentation: StagePresentation? = null
    @JvmField var presFlutterView: FlutterView? = null
    @JvmField var presentationContainer: FrameLayout? = null
    @JvmField var activeDisplay: Display? = null
    private var audioManager: AudioManager? = null
    /**
     * Holds the result of the last request or focus callback, and requestAudioFocus returns early
     * while it is true.
     */
    private var hasAudioFocus: Boolean = false
    // Set from a focus request until focus is abandoned; a transient loss keeps the service in the focus stack.
    private var audioFocusRequested: Boolean = false
    private var mediaSession: MediaSession? = null
    private var audioFocusRequest: AudioFocusRequest? = null
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    @JvmField var backgroundTickRunning: Boolean = false
    @JvmField var stageActivityFlutterView: FlutterView? = null
    /**
     * True from launchStageActivity until onStageResumed or dismissal, so hasActiveStage stays
     * true before the activity reports itself active.
     */
    @JvmField var stageActivityLaunching: Boolean = false
    /**
     * Posted only when backgroundTickRunning turns true, and removed by stopBackgroundTick.
     */
    private val backgroundTickRunnable = BackgroundTickRunnable(this)

    /**
     * After a route change during playback, it re-requests lost focus and publishes PLAYING again.
     */
    private val audioRouteRecoveryRunnable = Runnable {
        if (playbackActive) {
            if (!hasAudioFocus) requestAudioFocus()
            updateMediaSessionState(true)
        }
        audioRouteChangedListener?.invoke()
    }

    /**
     * Added and removed devices both go through the debounced recovery, so a burst of changes
     * leads to one run.
     */
    private val audioDeviceCallback: AudioDeviceCallback? = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) { scheduleAudioRouteRecovery() }
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) { scheduleAudioRouteRecovery() }
    }

    /**
     * Every loss kind only clears hasAudioFocus; playback itself is not paused here. Regaining
     * focus while playing schedules recovery, and other focus values are ignored.
     */
    private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        Log.d(TAG, "AudioFocus changed: $focusChange")
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                hasAudioFocus = false
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                hasAudioFocus = true
                if (playbackActive) scheduleAudioRouteRecovery()
            }
        }
    }

    /**
     * The tick runs only while playing with the app paused, and backgroundTickRunning stops a
     * second post.
     */
    fun syncBackgroundTick() {
        if (playbackActive && isActivityPaused) {
            if (!backgroundTickRunning) { backgroundTickRunning = true; mainHandler.post(backgroundTickRunnable) }
        } else { stopBackgroundTick() }
    }

    private fun stopBackgroundTick() { if (backgroundTickRunning) { backgroundTickRunning = false; mainHandler.removeCallbacks(backgroundTickRunnable) } }

    /**
     * Idempotent. If construction fails, mediaSession stays null and updateMediaSessionState
     * becomes a no-op.
     */
    private fun initMediaSession() {
        if (mediaSession != null) return
        try {
            val session = MediaSession(this, "TelviZoVideoke").apply {
                setCallback(MediaSessionCallback())
                setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "TelviZo Videoke").putString(MediaMetadata.METADATA_KEY_ARTIST, "Active Playback").build())
                isActive = true
            }
            // The initial state comes from playbackActive at creation time.
            mediaSession = session; updateMediaSessionState(playbackActive)
        } catch (t: Throwable) { Log.w(TAG, "MediaSession init failed: ${t.message}") }
    }

    private fun releaseMediaSession() { try { mediaSession?.apply { isActive = false; release() } } catch (_: Throwable) {}; mediaSession = null }

    /**
     * On O and later it abandons the stored request object; if none was built, nothing is
     * abandoned, but both flags are still cleared.
     */
    private fun abandonAudioFocus() {
        if (!audioFocusRequested) return
        val am = audioManager ?: return
        try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { audioFocusRequest?.let { OreoApi.abandonAudioFocusRequest(am, it) } } else { @Suppress("DEPRECATION") am.abandonAudioFocus(audioFocusChangeListener) } } catch (_: Throwable) {}
        hasAudioFocus = false; audioFocusRequested = false
    }

    /** As ACTION_DISMISS_DISPLAY: the stage goes, then the service stops when idle. */
    fun dismissPresentation() { dismissPresentationInternal(); stopIfIdle() }

    fun stopIfIdle() { if (!castActive && !playbackActive) stopSelf() }

    /**
     * Example: presentation displays [2] and all displays [0,2,3] merge to [2,0,2,3] and dedupe to
     * [2,0,3]. The classifier filter, with 0 excluded, then leaves candidates to be sorted.
     */
    fun findExternalDisplay(preferredDisplayId: Int = -1): Display? {
        val dm = displayManager ?: return null
        val excludedDisplayId = primaryDisplayId()
        val presentationDisplays = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION) ?: emptyArray()
        val allDisplays = dm.displays ?: emptyArray()
        // Presentation-category displays are listed first, and distinctBy keeps the first copy of
        // each id. The list is then filtered and ordered by DisplayComparator.
        val candidates = (presentationDisplays.asList() + allDisplays.asList())
            .distinctBy { it.displayId }
            .filter { DisplayClassifier.isExternalDisplay(this, it, excludedDisplayId) }
            .sortedWith(DisplayComparator())
        // A preferred id returns that display or null; it never falls back to another candidate.
        if (preferredDisplayId != -1) {
            return candidates.firstOrNull { it.displayId == preferredDisplayId }
        }
        return candidates.firstOrNull()
    }

    fun isWiredDisplay(display: Display): Boolean {
        return DisplayClassifier.isWiredDisplay(this, display, primaryDisplayId())
    }

    /**
     * Q and later start through the Api29 helper. A failure is only logged, and the service keeps
     * running.
     */
    private fun ensureForeground() {
        ensureNotificationChannel()
        val notification = buildNotification()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Api29.startForegroundWithType(this, notification)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "startForeground failed: ${t.message}")
        }
    }

    /**
     * The channel is created only when OreoApi.findNotificationChannel finds none.
     */
    private fun ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        if (OreoApi.findNotificationChannel(manager) != null) return
        val channel = OreoApi.newNotificationChannel()
        OreoApi.configureNotificationChannel(channel)
        OreoApi.applyChannelDefaults(channel)
        manager.createNotificationChannel(channel)
    }

    /**
     * The text follows playbackActive, and MediaStyle is attached only while a session token
     * exists.
     */
    private fun buildNotification(): Notification {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) OreoApi.notificationBuilder(this) else @Suppress("DEPRECATION") Notification.Builder(this)
        builder.setContentTitle("TelviZo Videoke").setContentText(if (playbackActive) "Playing & Casting" else "Cast display active").setSmallIcon(R.mipmap.launcher_icon).setOngoing(true).setVisibility(Notification.VISIBILITY_PUBLIC)
        mediaSession?.let { s -> s.sessionToken?.let { token -> builder.setStyle(Notification.MediaStyle().setMediaSession(token)) } }
        return builder.build()
    }

    /**
     * Reuses a live engine. Plugins are not auto-registered, so only VideoPlayerPlugin is added.
     * requestInitialState answers with latestState, which may be null. The initial route must be
     * set before the entrypoint runs for it to take effect.
     */
    fun ensureSecondaryEngine(context: Context): FlutterEngine {
        secondaryEngine?.let { return it }
        val engine = FlutterEngine(context, null, /* automaticallyRegisterPlugins = */ false)
        try { engine.plugins.add(VideoPlayerPlugin()) } catch (t: Throwable) { Log.w(TAG, "Secondary VideoPlayerPlugin registration failed: ${t.message}") }
        val channel = MethodChannel(engine.dartExecutor.binaryMessenger, SYNC_CHANNEL_NAME)
        channel.setMethodCallHandler { call, result ->
            if (call.method == "requestInitialState") result.success(latestState()) else result.notImplemented()
        }
        engine.navigationChannel.setInitialRoute("/stage")
        engine.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault())
        secondaryEngine = engine; secondarySyncChannel = channel; return engine
    }

    /**
     * Counts a showing Presentation, an active StageActivity or a launch still pending.
     */
    fun hasActiveStage(): Boolean {
        return presentation?.isShowing == true || StageActivity.isStageActive() || stageActivityLaunching
    }

    /**
     * hadStage and the old id are captured before state is reset. fromUi false suppresses the
     * hidden event. Views are detached before the engine is destroyed, and the final syncLocks
     * releases the locks unless playback continues.
     */
    fun dismissPresentationInternal(fromUi: Boolean = true) {
        val hadStage = castActive || hasActiveStage()
        val previousDisplayId = activeDisplayId
        stageActivityLaunching = false
        castActive = false; activeDisplay = null; activeDisplayId = -1

        try { stageActivityFlutterView?.detachFromFlutterEngine() } catch (_: Throwable) {}
        stageActivityFlutterView = null
        StageActivity.instance?.get()?.let { activity ->
            if (!activity.isFinishing && !activity.isDestroyed) activity.runOnUiThread(ActivityRunnable(activity, 4))
        }

        try { presFlutterView?.detachFromFlutterEngine() } catch (_: Throwable) {}
        presFlutterView = null
        try { presentation?.dismiss() } catch (_: Throwable) {}
        presentation = null
        presentationContainer = null
        secondarySyncChannel = null

        try { secondaryEngine?.destroy() } catch (_: Throwable) {}
        secondaryEngine = null

        if (fromUi && hadStage) {
            notifyPresentationState(false, previousDisplayId)
        }
        syncLocks()
    }

    fun forwardState(message: Any?) {
        secondarySyncChannel?.invokeMethod("onState", message)
    }

    /**
     * On the same display with a live stage, it only re-anchors and resends state. Otherwise it
     * tears down without an event and tries a Presentation, then StageActivity, and reports not
     * showing when both fail.
     */
    fun showPresentationOn(display: Display) {
        val wiredDisplay = isWiredDisplay(display)
        if (activeDisplayId == display.displayId && hasActiveStage()) {
            // Re-anchor: notify active engine that app is resumed on this display
            secondaryEngine?.lifecycleChannel?.appIsResumed()

            latestState()?.let { forwardState(it) }

            notifyPresentationState(true, display.displayId, wiredDisplay)
            return
        }
        // Preferred: render the stage in a Presentation owned by the host activity.
        dismissPresentationInternal(false)
        val host = hostActivity?.get()
        val attached = if (host != null && !host.isFinishing && !host.isDestroyed) {
            try {
                val p = StagePresentation(this, host, display)
                p.show()
                // A Presentation counts as attached only when show() left it showing; otherwise it
                // is dismissed.
                if (p.isShowing) {
                    presentation = p
                    activeDisplay = display
                    activeDisplayId = display.displayId
                    castActive = true
                    Log.d(TAG, "Flutter /stage Presentation attached on display ${display.displayId}")
                    notifyPresentationState(true, display.displayId, wiredDisplay)
                    true
                } else { try { p.dismiss() } catch (_: Throwable) {}; false }
            } catch (t: Throwable) {
                Log.w(TAG, "Activity StagePresentation failed (${t::class.java.simpleName}): ${t.message}")
                false
            }
        } else false

        // Backup: launch StageActivity on the display, unless it is the primary display.
        if (!attached && display.displayId != primaryDisplayId() && launchStageActivity(display)) {
            return
        }
        // Clears state that a failed launch could have left behind and tells Flutter the stage is
        // not showing.
        if (!attached) {
            castActive = false; activeDisplay = null; activeDisplayId = -1
            notifyPresentationState(false, display.displayId)
        }
    }

    /**
     * Returns false below O. State is set before starting the activity so hasActiveStage holds
     * during the launch, and the catch resets it. Example: a real size of 1920x1080 gives bounds
     * Rect(0,0,1920,1080); a zero size with a zero mode size sets no bounds. The service context
     * is used when no live host exists, which FLAG_ACTIVITY_NEW_TASK allows.
     */
    private fun launchStageActivity(display: Display): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        return try {
            stageActivityLaunching = true
            activeDisplay = display
            activeDisplayId = display.displayId
            castActive = true
            val intent = Intent(this, StageActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                putExtra(EXTRA_DISPLAY_ID, display.displayId)
            }
            val options = ActivityOptions.makeBasic().setLaunchDisplayId(display.displayId)
            val displaySize = Point()
            @Suppress("DEPRECATION")
            display.getRealSize(displaySize)
            val width = if (displaySize.x > 0) displaySize.x else display.mode.physicalWidth
            val height = if (displaySize.y > 0) displaySize.y else display.mode.physicalHeight
            if (width > 0 && height > 0) {
                options.setLaunchBounds(Rect(0, 0, width, height))
            }
            val host = hostActivity?.get()
            if (host == null || host.isFinishing || host.isDestroyed) {
                startActivity(intent, options.toBundle())
            } else {
                host.startActivity(intent, options.toBundle())
            }
            mainHandler.removeCallbacks(dexStabilizeRunnable)
            mainHandler.postDelayed(dexStabilizeRunnable, 300)
            Log.d(TAG, "Launched StageActivity on display ${display.displayId}")
            true
        } catch (t: Throwable) {
            stageActivityLaunching = false
            castActive = false
            activeDisplay = null
            activeDisplayId = -1
            Log.w(TAG, "StageActivity launch failed on display ${display.displayId}: ${t.message}")
            false
        }
    }

    /** Resumes the stage after StageActivity was launched on a display. */
    @JvmField
    val dexStabilizeRunnable = Runnable {
        if (StageActivity.isStageActive()) {
            StageActivity.instance?.get()?.let { activity ->
                if (!activity.isFinishing && !activity.isDestroyed) activity.runOnUiThread(ActivityRunnable(activity, 3))
            }
        }
        secondaryEngine?.lifecycleChannel?.appIsResumed()
    }

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private val displayListener = CastDisplayListener(this)

    /**
     * Posting keeps the MethodChannel call on the platform main thread, as Flutter requires.
     */
    fun notifyDisplayEvent(message: String, displayId: Int) {
        mainHandler.post { dispatchDisplayEvent(displayId, message) }
    }

    /**
     * Locks are synced at once, and the Flutter event is posted to the main thread.
     */
    fun notifyPresentationState(showing: Boolean, displayId: Int, isWired: Boolean = false) {
        syncLocks()
        mainHandler.post {
            val listener = eventListener?.get() ?: return@post
            val channel = listener.activity.methodChannel ?: return@post
            channel.invokeMethod("onPresentationStateChanged", mapOf("showing" to showing, "displayId" to displayId, "isWired" to isWired))
        }
    }

    /**
     * Re-reports the wired flag for the current stage, preferring a fresh Display from the manager
     * over the cached one.
     */
    fun refreshWiredDisplayState() {
        val displayId = activeDisplayId
        if (castActive && displayId != -1 && hasActiveStage()) {
            val display = findExternalDisplay(displayId) ?: activeDisplay
            if (display != null) {
                notifyPresentationState(true, displayId, isWiredDisplay(display))
            }
        }
    }

    /**
     * Order: focus, session state, notification refresh so its text follows playbackActive, then
     * tick and locks.
     */
    fun syncAudioAndMediaState() {
        if (playbackActive) requestAudioFocus() else abandonAudioFocus()
        updateMediaSessionState(playbackActive)
        try { (getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.notify(NOTIFICATION_ID, buildNotification()) } catch (_: Throwable) {}
        syncBackgroundTick(); syncLocks()
    }

    /**
     * audioFocusRequested is set before the request, so a denied or failed request is still
     * abandoned later. On O and later each call builds and stores a new request.
     */
    private fun requestAudioFocus() {
        if (hasAudioFocus) return
        val am = audioManager ?: return
        audioFocusRequested = true
        try {
            val focusResult: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val attrs = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
                OreoApi.audioFocusRequestBuilder().let { builder ->
                    builder.setAudioAttributes(attrs)
                    builder.setOnAudioFocusChangeListener(audioFocusChangeListener, mainHandler)
                    val req = builder.build()
                    audioFocusRequest = req
                    am.requestAudioFocus(req)
                }
            } else {
                @Suppress("DEPRECATION")
                am.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
            }
            // Only REQUEST_GRANTED counts; any other result leaves hasAudioFocus false.
            hasAudioFocus = (focusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        } catch (t: Throwable) { Log.w(TAG, "requestAudioFocus failed: ${t.message}") }
    }

    /**
     * Debounces recovery: each call pushes the single pending run 250 ms further out.
     */
    fun scheduleAudioRouteRecovery() { mainHandler.removeCallbacks(audioRouteRecoveryRunnable); mainHandler.postDelayed(audioRouteRecoveryRunnable, 250) }

    /**
     * The session stays active while casting even when paused. Example: paused and casting gives
     * STATE_PAUSED at speed 0 with isActive true.
     */
    private fun updateMediaSessionState(isPlaying: Boolean) {
        val s = mediaSession ?: return
        val stateCode: Int = if (isPlaying) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED
        try {
            val playbackState = PlaybackState.Builder().setActions(PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_STOP).setState(stateCode, PlaybackState.PLAYBACK_POSITION_UNKNOWN, if (isPlaying) 1.0f else 0.0f).build()
            s.setPlaybackState(playbackState)
            s.isActive = isPlaying || castActive
        } catch (t: Throwable) { Log.w(TAG, "MediaSession update failed: ${t.message}") }
    }

    /**
     * Examples: casting to a wired display, not playing and no web remote holds the wake lock
     * only. Casting to a non-wired display holds both locks. Web remote clients alone hold only
     * the Wi-Fi lock.
     */
    private fun syncLocks() {
        val needed = playbackActive || castActive; val currentDisplay = activeDisplay
        val hdmiActive = castActive && currentDisplay != null && isWiredDisplay(currentDisplay)
        val lan = (castActive && !hdmiActive) || webRemoteClientsActive
        if (needed) {
            try { if (wakeLock == null) { val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager; wakeLock = pm?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TelviZo::VideokeCastWakeLock")?.apply { setReferenceCounted(false) } }; wakeLock?.takeIf { !it.isHeld }?.acquire() } catch (t: Throwable) { Log.w(TAG, "WakeLock acquire failed: ${t.message}") }
        } else {
            try { wakeLock?.takeIf { it.isHeld }?.release() } catch (_: Throwable) {}
        }
        if (lan) {
            try { if (wifiLock == null) { val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager; val lockMode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) WifiManager.WIFI_MODE_FULL_LOW_LATENCY else @Suppress("DEPRECATION") WifiManager.WIFI_MODE_FULL_HIGH_PERF; wifiLock = wm?.createWifiLock(lockMode, "TelviZo::VideokeCastWifiLock")?.apply { setReferenceCounted(false) } }; wifiLock?.takeIf { !it.isHeld }?.acquire() } catch (t: Throwable) { Log.w(TAG, "WifiLock acquire failed: ${t.message}") }
        } else {
            try { wifiLock?.takeIf { it.isHeld }?.release() } catch (_: Throwable) {}
        }
    }

    /**
     * Nulling both locks makes the next syncLocks create fresh ones.
     */
    private fun releaseLocks() {
        try { wakeLock?.takeIf { it.isHeld }?.release() } catch (_: Throwable) {}
        wakeLock = null
        try { wifiLock?.takeIf { it.isHeld }?.release() } catch (_: Throwable) {}
        wifiLock = null
    }
}
