/*
 * Bridges a Flutter UI to Android services. configureFlutterEngine opens five method channels
 * (presentation display, state sync, catalog extractor, app updater and audio FX) and sends each
 * incoming call to its handler method. The activity publishes itself and its listeners to
 * VideokeCastService's static fields as weak references, tells the service when it moves between
 * foreground and background, and clears those fields in onDestroy. Three flags (playback, pocket
 * mode, catalog sync) combine into one keep-screen-on decision. The audio settings are remembered
 * so the DynamicsProcessing chain can be rebuilt on resume and after audio route changes. Catalog
 * copying, the DRM id lookup and package installs run off the main thread, and each posts its
 * reply back to the main thread.
 */
package com.telvizo.telvizo

import android.app.ActivityManager
import android.app.PendingIntent
import android.app.UiModeManager
import android.content.ComponentCallbacks2
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.media.MediaDrm
import android.media.audiofx.DynamicsProcessing
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.provider.Settings
import android.util.Log
import android.view.Display
import android.view.WindowManager
import androidx.core.content.FileProvider
import io.flutter.FlutterInjector
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.lang.ref.WeakReference
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors
import unnamed.ActivityDisplayListener
import unnamed.CastEventForwarder
import unnamed.DisplayClassifier
import unnamed.DynamicsBandApi
import unnamed.DynamicsProcessingApi
import unnamed.EqBandApi
import unnamed.PackageInfoFlagsApi
import unnamed.SessionParamsApi

/**
 * Every channel field stays null until configureFlutterEngine runs. Each use goes through ?., so
 * anything sent to Dart before then is silently dropped.
 */
class MainActivity : FlutterActivity() {

    /**
     * The presentation-display channel is the only channel field that is not private. onResume
     * uses it to push onPresentationStateChanged and onDisplayAdded to Dart.
     */
    var methodChannel: MethodChannel? = null
    private var syncChannel: MethodChannel? = null
    /**
     * These name strings must match the Dart side exactly. A call on a name that no handler serves
     * fails in Dart with MissingPluginException.
     */
    private val channelName = "com.telvizo.telvizo/presentation_display"
    private val syncChannelName = "com.telvizo.telvizo/presentation_sync"
    private var displayManager: DisplayManager? = null
    private val extractorChannelName = "com.telvizo/catalog_extractor"
    private var extractorChannel: MethodChannel? = null
    private val audioFxChannelName = "com.telvizo/audio_fx"
    private var audioFxChannel: MethodChannel? = null
    private val appUpdaterChannelName = "com.telvizo/app_updater"
    private var appUpdaterChannel: MethodChannel? = null
    /**
     * Null means no effect chain exists. applyAudioFx builds it lazily, releaseAudioFx sets it
     * back to null, and onResume rebuilds it while it is null.
     */
    private var dynamicsProcessing: DynamicsProcessing? = null
    /**
     * Remembered so that refreshAudioFx and onResume reapply the last setting Dart chose, not a
     * default.
     */
    private var audioEnhanceEnabled: Boolean = true
    /**
     * The session id is used only when the engine is built. A new id sent while an engine exists
     * takes effect only after a release and rebuild.
     */
    private var activeAudioSessionId: Int = 0
    /** True while Dart reports playback as active. */
    private var isPlaybackActive: Boolean = false
    // Background executors for the device-id lookup and APK installs.
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Single thread, so overlapping getStableDeviceId calls run one after another rather than
     * opening several MediaDrm instances at once.
     */
    private val deviceIdExecutor = Executors.newSingleThreadExecutor()
    /**
     * Single thread, so two installApk calls on API 31+ never write PackageInstaller sessions at
     * the same time.
     */
    private val installExecutor = Executors.newSingleThreadExecutor()

    /** True while pocket mode is armed (screen dimmed). */
    private var isPocketLockActive: Boolean = false

    /** True while a catalog sync is running — keeps the screen on. */
    private var isCatalogSyncActive: Boolean = false

    /**
     * One instance is kept so that the unregister call in onDestroy removes exactly the listener
     * that configureFlutterEngine registered.
     */
    private val activityDisplayListener = ActivityDisplayListener(this)

    /**
     * The service holds this only through a WeakReference. Keeping a strong field here stops the
     * forwarder from being garbage-collected while the activity lives.
     */
    private val castEventListener = CastEventForwarder(this)

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        Log.d("TelviZo", "configureFlutterEngine called")
        // super runs first so the engine's plugins are registered before this activity adds its
        // own channel handlers.
        super.configureFlutterEngine(flutterEngine)
        // findExternalDisplays returns an empty list until this field is set, so the display
        // listener and every display query depend on this line.
        displayManager = getSystemService(DISPLAY_SERVICE) as DisplayManager
        // Display listener callbacks are delivered on the main thread.
        displayManager?.registerDisplayListener(activityDisplayListener, uiHandler)

        // Let the cast service reach this Activity and forward its events.
        VideokeCastService.hostActivity = WeakReference(this)
        VideokeCastService.eventListener =
            WeakReference(castEventListener)
        // Each channel is bound to the engine's binary messenger. If the engine is recreated,
        // configureFlutterEngine runs again and overwrites these fields.
        methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName)
        syncChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, syncChannelName)
        extractorChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, extractorChannelName)
        // Both method names are routed to the same extractor. handleExtractCatalog matches the
        // names again, and any other name is rejected here with notImplemented.
        extractorChannel?.setMethodCallHandler { call, result ->
            // catalog extractor: extractCatalog or extractCatalogAssets
            when (call.method) {
                "extractCatalog",
                "extractCatalogAssets" -> handleExtractCatalog(call, result)
                else -> result.notImplemented()
            }
        }
        appUpdaterChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, appUpdaterChannelName)
        appUpdaterChannel?.setMethodCallHandler { call, result ->
            // App updater: getVersionInfo, canRequestPackageInstalls,
            // getStableDeviceId, getDeviceTraits, getDeviceStorageProfile,
            // requestInstallPermission, installApk
            handleDeviceCall(call, result)
        }
        audioFxChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, audioFxChannelName)
        audioFxChannel?.setMethodCallHandler { call, result ->
            // Audio FX: setAudioEnhance, setPlaybackActive, setCatalogSyncActive,
            // releaseAudioFx, getAudioEnhance
            handleAudioCall(call, result)
        }
        // Service background ticks are forwarded to Dart.
        VideokeCastService.backgroundTickListener = {
            audioFxChannel?.invokeMethod("onBackgroundTick", null)
        }
        // postAudioFxRefresh moves the work onto the UI thread, so the service may call this
        // listener from any thread.
        VideokeCastService.audioRouteChangedListener =
            { postAudioFxRefresh() }
        // Applies the stored defaults (enabled, session 0) so an effect chain exists before Dart
        // sends its first setAudioEnhance.
        applyAudioFx(audioEnhanceEnabled, activeAudioSessionId)
        syncChannel?.setMethodCallHandler { call, result ->
            // sync bridge: transferState
            handleTransferState(call, result)
        }
        Log.d("TelviZo", "registering handler on channel: $channelName")
        methodChannel?.setMethodCallHandler { call, result ->
            Log.d("TelviZo", "native call: ${call.method}")
            // presentation display router
            handleDisplayCall(call, result)
        }
        Log.d("TelviZo", "channel handler registered")

        // Runs last, once every channel handler is in place, so any display events the service
        // raises can already reach Dart.
        VideokeCastService.refreshDisplays(this)
    }

    /** Audio-FX channel handler. */
    private fun handleAudioCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "setAudioEnhance" -> {
                // A missing enabled argument means on, and a missing sessionId means 0. Both are
                // stored before applying so later rebuilds reuse them.
                val enabled = call.argument<Boolean>("enabled") ?: true
                val sessionId = call.argument<Int>("sessionId") ?: 0
                audioEnhanceEnabled = enabled
                activeAudioSessionId = sessionId
                // Dart receives the map built by applyAudioFx. Its dynamicsProcessing entry shows
                // whether the chain was actually configured.
                result.success(applyAudioFx(enabled, sessionId))
            }
            "setPlaybackActive" -> {
                // A missing or null active argument counts as stopped.
                isPlaybackActive = call.argument<Boolean>("active") ?: false
                VideokeCastService.playbackActive = isPlaybackActive
                val service = VideokeCastService.instance?.get()
                if (service != null) {
                    // The service does its own sync on its mainHandler, so this call returns
                    // without waiting for it.
                    service.mainHandler.post { service.syncAudioAndMediaState() }
                }
                // The service is stopped only when neither playback nor casting is active. For
                // example, playback false with castActive true takes the else branch and keeps the
                // service running.
                if (!isPlaybackActive && !VideokeCastService.castActive) {
                    service?.stopIfIdle()
                } else {
                    VideokeCastService.ensureRunning(this)
                }
                updateKeepScreenOnFlag()
                result.success(true)
            }
            "setCatalogSyncActive" -> {
                // Only the sync flag changes here; updateKeepScreenOnFlag combines it with the
                // other two.
                isCatalogSyncActive = call.argument<Boolean>("active") ?: false
                updateKeepScreenOnFlag()
                result.success(true)
            }
            "releaseAudioFx" -> {
                // The engine field becomes null, so the next onResume or setAudioEnhance builds a
                // fresh one.
                releaseAudioFx()
                result.success(true)
            }
            "getAudioEnhance" -> result.success(audioEnhanceEnabled)
            else -> result.notImplemented()
        }
    }

    /** Builds a [DynamicsProcessing] engine for the session, falling back to the default one. */
    private fun buildDynamicsEngine(sessionId: Int, cfg: DynamicsProcessing.Config): DynamicsProcessing =
        try {
            // If the session-bound build throws, the other constructor is tried, and a failure
            // there propagates to applyAudioFx's catch, which reports dyn=false.
            DynamicsProcessingApi.newProcessingForSession(sessionId, cfg)
        } catch (e: Throwable) {
            DynamicsProcessingApi.newProcessing(cfg)
        }

    /** Builds (once, API 28+) and configures the DynamicsProcessing chain and reports what was applied. */
    private fun applyAudioFx(enabled: Boolean, sessionId: Int): Map<String, Any?> {
        // DynamicsProcessing exists only from API 28. Below that, dyn is reported as false and
        // nothing is touched.
        val dynOk = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // Only the first call, or the first after a release, builds the engine. Later
                // calls reconfigure the existing one with the new enabled value.
                if (dynamicsProcessing == null) {
                    val cfg =
                        DynamicsProcessingApi.newConfigBuilder()
                            .build()
                    dynamicsProcessing = buildDynamicsEngine(sessionId, cfg)
                }
                val dp = dynamicsProcessing
                if (dp != null) {
                    // 1) Input gain.
                    dp.setInputGainAllChannelsTo(if (enabled) -1.5f else 0f)
                    // 2) Five-band pre-EQ.
                    // Enabled band gains are +2.5, -2, -2.2, +1.2 and +2 dB. Each band's cutoff is
                    // set by its tune helper before the gain.
                    val eq = DynamicsProcessingApi.newEq(enabled)
                    // Bands are taken and tuned in a fixed order. When disabled, each band is
                    // turned off and its gain is set to 0 dB, so the stage passes audio through
                    // unchanged.
                    val eb = DynamicsProcessingApi.firstEqBand(eq)
                    eb.setEnabled(enabled); DynamicsProcessingApi.tuneFirstEqBand(eb); eb.setGain(if (enabled) 2.5f else 0f)
                    val eb1 = DynamicsProcessingApi.secondEqBand(eq)
                    eb1.setEnabled(enabled); DynamicsProcessingApi.tuneSecondEqBand(eb1); eb1.setGain(if (enabled) -2f else 0f)
                    val eb2 = DynamicsProcessingApi.thirdEqBand(eq)
                    eb2.setEnabled(enabled); DynamicsProcessingApi.tuneThirdEqBand(eb2); eb2.setGain(if (enabled) -2.2f else 0f)
                    val eb3 = DynamicsProcessingApi.fourthEqBand(eq)
                    eb3.setEnabled(enabled); EqBandApi.tuneFourthEqBand(eb3); eb3.setGain(if (enabled) 1.2f else 0f)
                    val eb4 = EqBandApi.fifthEqBand(eq)
                    eb4.setEnabled(enabled); DynamicsBandApi.tuneFifthEqBand(eb4); eb4.setGain(if (enabled) 2f else 0f)
                    // One EQ object is copied to every channel, so all channels share the same
                    // five-band curve.
                    dp.setPreEqAllChannelsTo(eq)
                    // 3) Single-band multi-band compressor.
                    val mbc = DynamicsProcessingApi.newMbc(enabled)
                    // The compressor has one band. Its parameters come from the tune helpers,
                    // which are called in sequence before the stage is installed.
                    val mb = DynamicsBandApi.firstMbcBand(mbc)
                    mb.setEnabled(enabled)
                    DynamicsBandApi.tuneMbcCutoff(mb)
                    DynamicsBandApi.tuneMbcAttack(mb)
                    DynamicsBandApi.tuneMbcRelease(mb)
                    DynamicsBandApi.tuneMbcRatio(mb)
                    DynamicsBandApi.tuneMbcThreshold(mb)
                    DynamicsProcessingApi.tuneMbcKneeWidth(mb)
                    DynamicsProcessingApi.tuneMbcNoiseGate(mb)
                    DynamicsProcessingApi.tuneMbcExpander(mb)
                    DynamicsProcessingApi.tuneMbcPreGain(mb)
                    DynamicsProcessingApi.tuneMbcPostGain(mb)
                    // Like the pre-EQ, the compressor settings are applied to all channels at
                    // once.
                    dp.setMbcAllChannelsTo(mbc)
                    // 4) Limiter.
                    dp.setLimiterAllChannelsTo(DynamicsProcessingApi.newLimiter())
                    // Processing is enabled only after every stage is configured, so audio never
                    // passes through a half-configured chain.
                    DynamicsProcessingApi.enableProcessing(dp)
                    // Reached only when no stage threw. Any exception above skips to the catch and
                    // reports false.
                    true
                } else {
                    false
                }
            } catch (e: Throwable) {
                // Catching Throwable also covers errors raised by missing platform classes. In
                // every case the call still returns a map, with dyn false.
                Log.w("TelviZo", "AudioFX DynamicsProcessing unavailable: ${e.message}")
                false
            }
        } else {
            false
        }
        Log.d("TelviZo", "AudioFX applied: enabled=$enabled dyn=$dynOk")
        // The equalizer and bassBoost entries are always false here; only dynamicsProcessing
        // reflects a real effect.
        return mapOf(
            "enabled" to enabled,
            "equalizer" to false,
            "bassBoost" to false,
            "dynamicsProcessing" to dynOk
        )
    }

    /** Rebuilds the audio FX chain with the current settings. */
    private fun refreshAudioFx() {
        // Releasing first forces applyAudioFx to build a new engine, which picks up the current
        // activeAudioSessionId.
        releaseAudioFx()
        applyAudioFx(audioEnhanceEnabled, activeAudioSessionId)
    }

    /**
     * runCatching swallows disable or release errors. The field is cleared anyway, so a broken
     * engine is never reused.
     */
    private fun releaseAudioFx() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            runCatching {
                dynamicsProcessing?.let { DynamicsBandApi.disableProcessing(it) }
                dynamicsProcessing?.release()
            }
        }
        dynamicsProcessing = null
    }

    /** Posts the audio-route handling onto the main thread. */
    private fun postAudioFxRefresh() {
        // runOnUiThread runs the block at once when called on the UI thread, and otherwise queues
        // it.
        runOnUiThread { onAudioRouteChanged() }
    }

    /** Reapplies the audio FX after an audio route change and notifies Dart. */
    private fun onAudioRouteChanged() {
        // Rebuilds the chain before notifying Dart, so Dart's handler sees the new engine already
        // in place.
        refreshAudioFx()
        audioFxChannel?.invokeMethod("onAudioRouteChanged", null)
    }

    /**
     * Pocket mode: while armed the window brightness is lowered to near zero;
     * disarming restores the system default brightness.
     */
    private fun applyPocketLock(enabled: Boolean) {
        // The flag is stored even when there is no window, so onResume can apply the dimming
        // later.
        isPocketLockActive = enabled
        val win = window ?: return
        val lp = win.attributes
        // 0.01 keeps the panel barely lit; -1f restores the system default.
        lp.screenBrightness = if (enabled) 0.01f else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        // Writing the attributes back is what makes the new brightness take effect; changing lp
        // alone does nothing.
        win.attributes = lp
        // Arming pocket mode on its own keeps the screen on through the shared flag logic.
        updateKeepScreenOnFlag()
    }

    /**
     * `FLAG_KEEP_SCREEN_ON` is held whenever any of the three contexts is
     * active: a song is playing, pocket mode is armed, or a catalog sync is
     * running. Centralised here so the three setters each touch only their
     * own flag.
     */
    private fun updateKeepScreenOnFlag() {
        val win = window ?: return
        // For example, playback false, pocket true and sync false still keep the screen on. Only
        // all three being false clears the flag.
        val shouldKeepOn = isPlaybackActive || isPocketLockActive || isCatalogSyncActive
        if (shouldKeepOn) {
            win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            win.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    override fun onDestroy() {
        try {
            // Cleared directly, not through updateKeepScreenOnFlag, so destruction releases the
            // flag whatever the three booleans hold. Errors here are ignored so teardown
            // continues.
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            displayManager?.unregisterDisplayListener(activityDisplayListener)
        } catch (e: Throwable) { }
        // The service's static references are cleared so it stops calling back into, or forwarding
        // events to, this destroyed activity.
        VideokeCastService.hostActivity = null
        VideokeCastService.backgroundTickListener = null
        VideokeCastService.audioRouteChangedListener = null
        VideokeCastService.eventListener = null
        // shutdown lets queued tasks finish but refuses new ones.
        deviceIdExecutor.shutdown()
        installExecutor.shutdown()
        // Frees the effect engine on every destroy, including configuration changes.
        releaseAudioFx()
        // isFinishing separates an explicit exit from a destroy caused by a configuration change.
        // Only an exit clears the service flags and stops it; a configuration change leaves it
        // running.
        if (isFinishing) {
            // Explicit exit → tear the foreground service down cleanly.
            VideokeCastService.playbackActive = false
            VideokeCastService.castActive = false
            try { stopService(Intent(this, VideokeCastService::class.java)) } catch (e: Throwable) { }
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Re-publishes this instance as host each time it returns to the foreground, because
        // onDestroy may have cleared the field.
        VideokeCastService.hostActivity = WeakReference(this)
        VideokeCastService.setActivityInBackground(false)
        // Re-create the audio-FX engine if it was released.
        if (dynamicsProcessing == null) applyAudioFx(audioEnhanceEnabled, activeAudioSessionId)
        // Re-applies the keep-screen-on flag for the current state of the three booleans.
        updateKeepScreenOnFlag()
        // findExternalDisplays sorts by descending id, so this is the external display with the
        // highest id. For ids 2 and 5, display 5 is chosen.
        val externalDisplay = findExternalDisplays().firstOrNull()

        // If the cast service is already presenting on this display, tell Flutter
        // about the running presentation; otherwise start one and report the display.
        if (externalDisplay != null) {
            val displayId = externalDisplay.displayId
            val svc = VideokeCastService.instance?.get()
            // All four conditions must hold. For example, a running service that presents on
            // display 2 while this display is 5 fails the id check and takes the else branch.
            val canShowDualView = svc != null && VideokeCastService.castActive && svc.activeDisplayId == displayId && svc.hasActiveStage()
            if (canShowDualView) {
                // Dart is told both that the presentation is showing and whether it is wired or
                // wireless.
                val isWiredPresentation = isWiredDisplay(externalDisplay)
                methodChannel?.invokeMethod(
                    "onPresentationStateChanged", mapOf("showing" to true, "displayId" to externalDisplay.displayId, "isWired" to isWiredPresentation)
                )
            } else {
                // Starts a presentation on this display and only reports the display as added.
                // Dart hears about the showing state through other events.
                VideokeCastService.showPresentation(this, externalDisplay.displayId)
                methodChannel?.invokeMethod("onDisplayAdded", mapOf("displayId" to externalDisplay.displayId))
            }
        }

        // Re-assert pocket-lock brightness on return.
        if (isPocketLockActive) applyPocketLock(true)
        // Fullscreen is applied again on TVs after resume, and also in onWindowFocusChanged.
        if (isAndroidTv()) DisplayClassifier.enterFullscreen(window)
        VideokeCastService.reconcileState()
    }

    /**
     * Marks the activity as backgrounded as soon as it pauses. reconcileState then lets the
     * service adjust.
     */
    override fun onPause() {
        super.onPause()
        VideokeCastService.setActivityInBackground(true)
        VideokeCastService.reconcileState()
    }

    /**
     * Repeats the background report on stop, so the service is told again if it changed state
     * between pause and stop.
     */
    override fun onStop() {
        super.onStop()
        VideokeCastService.setActivityInBackground(true)
        VideokeCastService.reconcileState()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && isAndroidTv()) {
            DisplayClassifier.enterFullscreen(window)
        }
    }

    /**
     * A missing UiModeManager leaves only the leanback-feature check.
     */
    private fun isAndroidTv(): Boolean {
        val uiModeManager = getSystemService(UI_MODE_SERVICE) as? UiModeManager
        return packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    /**
     * Only levels at or above UI-hidden are forwarded, and never on TV, where the app is expected
     * to stay in front.
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Off TV, report UI-hidden and harsher trim levels to Dart.
        if (!isAndroidTv() && level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            // The channel call is posted to the main handler, and any failure is ignored so
            // trimming never crashes the activity.
            uiHandler.post {
                try {
                    audioFxChannel?.invokeMethod("onTrimMemory", mapOf("level" to level))
                } catch (e: Throwable) {
                }
            }
        }
    }

    /**
     * Other method names are never routed here, so this method has no else branch and sends no
     * reply for them.
     */
    private fun handleExtractCatalog(call: MethodCall, result: MethodChannel.Result) {
        // Both methods stream the bundled catalog assets into `targetDir`.
        when (call.method) {
            "extractCatalog",
            "extractCatalogAssets" -> extractCatalogStreaming(
                call.argument<String>("targetDir"),
                result
            )
        }
    }

    /**
     * Copies SONGS.IDX and the two SONGS.DAT parts from the app assets into
     * [targetDir] (default `files/catalog`) on a background thread. Each file
     * is written to a `.tmp` file first and skipped when a file of the
     * expected size already exists; progress is reported on the extractor
     * channel.
     */
    private fun extractCatalogStreaming(targetDir: String?, result: MethodChannel.Result) {
        // Tries each path's file descriptor length first. Compressed assets make openFd throw, and
        // a zero length also falls through to counting bytes.
        fun assetSize(path: String): Long {
            // distinct only matters if both strings were equal. In practice the
            // flutter_assets-prefixed path is tried before the raw one.
            for (candidate in listOf("flutter_assets/$path", path).distinct()) {
                try {
                    val descriptor = assets.openFd(candidate)
                    val length = descriptor.length
                    descriptor.close()
                    if (length > 0L) return length
                } catch (e: Exception) {
                }
            }
            // Compressed assets have no file descriptor: count the bytes instead.
            var total = 0L
            // Counting reads the whole asset once just to learn its size, so a large compressed
            // asset is read twice in total.
            openFlutterAsset(path).use { input ->
                val buffer = ByteArray(65536)
                while (true) {
                    val read = input.read(buffer)
                    if (read <= 0) break
                    total += read
                }
            }
            // A missing asset makes openFlutterAsset throw, so this never silently returns 0 for a
            // file that is not there.
            return total
        }

        // The sizes are computed on the calling thread before the worker starts. They serve as
        // both the skip check and the final integrity check.
        val idxSize = assetSize("assets/catalog/SONGS.IDX")
        // The two parts are joined into one SONGS.DAT, so the expected size is their sum.
        val datSize = assetSize("assets/catalog/SONGS.DAT.part0") +
            assetSize("assets/catalog/SONGS.DAT.part1")
        // The combined size is the denominator for every progress fraction.
        val totalSize = idxSize + datSize
        // A null or blank targetDir falls back to files/catalog inside app storage.
        val dir = if (targetDir != null && !targetDir.isBlank()) File(targetDir) else File(filesDir, "catalog")
        if (!dir.exists()) {
            // The result of mkdirs is ignored. If the directory cannot be created, opening the
            // output stream fails later and the call replies EXTRACT_FAILED.
            dir.mkdirs()
        }
        // Progress is sent at most once per MiB written, plus forced reports at the end of each
        // file.
        val progressStep = 1048576L
        val bufferSize = 65536
        // A plain thread is used, and its reply is always posted back to the UI thread at the end.
        Thread {
            var idxWritten = 0L
            var datWritten = 0L
            // Read and written only on the worker thread, so it needs no synchronisation.
            var lastReported = 0L
            var error: String? = null

            // Throttling example: with lastReported 0, a report at 524288 bytes is skipped, one at
            // 1048576 is sent and sets lastReported. force bypasses the check.
            fun reportProgress(done: Long, force: Boolean = false) {
                if (!force && done - lastReported < progressStep) return
                lastReported = done
                // coerceIn clamps the fraction to [0, 1] even if done ever exceeds totalSize.
                val fraction = (done.toDouble() / totalSize).coerceIn(0.0, 1.0)
                runOnUiThread {
                    extractorChannel?.invokeMethod(
                        "progress",
                        mapOf(
                            "progress" to fraction,
                            "status" to (
                                if (done <= idxSize) "PREPARING 46,379 SONGS (INDEX)..."
                                else "PREPARING 46,379 SONGS: " + "%.1f".format(fraction * 100.0) + "%"
                                )
                        )
                    )
                }
            }

            try {
                val idxFile = File(dir, "SONGS.IDX")
                // Only the size is compared. A file of the right length but different content is
                // kept as it is.
                if (idxFile.exists() && idxFile.length() == idxSize) {
                    idxWritten = idxSize
                    reportProgress(idxSize, true)
                } else {
                    val idxTmp = File(dir, "SONGS.IDX.tmp")
                    // Removes a leftover .tmp from an interrupted earlier run so the new copy
                    // starts from empty.
                    if (idxTmp.exists()) idxTmp.delete()
                    openFlutterAsset("assets/catalog/SONGS.IDX").use { input ->
                        FileOutputStream(idxTmp).use { output ->
                            val buffer = ByteArray(bufferSize)
                            while (true) {
                                val read = input.read(buffer)
                                if (read <= 0) break
                                output.write(buffer, 0, read)
                                idxWritten += read
                                reportProgress(idxWritten)
                            }
                            output.flush()
                        }
                    }
                    // A short read is caught here, before the tmp file replaces anything, so an
                    // existing SONGS.IDX is never overwritten by a truncated copy.
                    if (idxWritten != idxSize) {
                        throw IllegalStateException("SONGS.IDX size mismatch: $idxWritten != $idxSize")
                    }
                    // The old file is deleted before the rename. If renameTo fails, the tmp is
                    // copied over and then deleted.
                    if (idxFile.exists()) idxFile.delete()
                    if (!idxTmp.renameTo(idxFile)) {
                        idxTmp.copyTo(idxFile, overwrite = true)
                        idxTmp.delete()
                    }
                    // Forced, so Dart sees the finished index even when less than a MiB was
                    // written since the last report.
                    reportProgress(idxWritten, true)
                }

                // The index is handled before this step, so a failure on SONGS.DAT leaves a
                // finished SONGS.IDX in place.
                val datFile = File(dir, "SONGS.DAT")
                if (datFile.exists() && datFile.length() == datSize) {
                    datWritten = datSize
                    // Reported as fully done, so the progress bar jumps to 100% when both files
                    // already exist.
                    reportProgress(idxSize + datSize, true)
                } else {
                    val datTmp = File(dir, "SONGS.DAT.tmp")
                    if (datTmp.exists()) datTmp.delete()
                    // One output stream spans both parts, and part0 is written before part1.
                    // Swapping the list order would corrupt the joined file.
                    FileOutputStream(datTmp).use { output ->
                        val buffer = ByteArray(bufferSize)
                        for (part in listOf("assets/catalog/SONGS.DAT.part0", "assets/catalog/SONGS.DAT.part1")) {
                            openFlutterAsset(part).use { input ->
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read <= 0) break
                                    output.write(buffer, 0, read)
                                    datWritten += read
                                    // Offset by the index size so progress continues from where
                                    // the index ended. Example: idx 10 MiB, dat 90 MiB and
                                    // datWritten 45 MiB give 55 of 100 MiB, so the status shows
                                    // 55.0%.
                                    reportProgress(idxSize + datWritten)
                                }
                            }
                        }
                        output.flush()
                    }
                    // As with the index, a mismatch throws before the rename, so a complete
                    // SONGS.DAT is never replaced by a partial one.
                    if (datWritten != datSize) {
                        throw IllegalStateException("SONGS.DAT size mismatch: $datWritten != $datSize")
                    }
                    if (datFile.exists()) datFile.delete()
                    if (!datTmp.renameTo(datFile)) {
                        datTmp.copyTo(datFile, overwrite = true)
                        datTmp.delete()
                    }
                    reportProgress(idxSize + datWritten, true)
                }
                Log.d("TelviZo", "catalog extraction done at ${dir.absolutePath}: idx=$idxWritten dat=$datWritten")
            } catch (e: Exception) {
                // The message includes the exception class and the target directory, so Dart can
                // show where the copy failed.
                error = "${e.javaClass.simpleName}: ${e.message ?: e.toString()} (dir=${dir.absolutePath})"
                Log.e("TelviZo", "catalog extraction failed", e)
            }
            // Copied into a val so the UI-thread lambda captures a fixed value, not the mutable
            // var.
            val failure = error
            // The result is answered exactly once, always on the UI thread, as Flutter channel
            // results require.
            runOnUiThread {
                if (failure == null) {
                    // When a file was skipped, its byte count is the expected size, not zero.
                    result.success(
                        mapOf(
                            "idxBytes" to idxWritten,
                            "datBytes" to datWritten,
                            "targetDir" to dir.absolutePath
                        )
                    )
                } else {
                    result.error("EXTRACT_FAILED", failure, null)
                }
            }
        }.start()
    }

    /** Opens a bundled Flutter asset, trying the loader's lookup key and the raw paths. */
    private fun openFlutterAsset(path: String): InputStream {
        // The loader's lookup key is tried first, then the flutter_assets prefix, then the bare
        // path. distinct drops repeats when the lookup key equals one of the others.
        val candidates = listOf(
            FlutterInjector.instance().flutterLoader().getLookupKeyForAsset(path),
            "flutter_assets/$path",
            path
        ).distinct()
        var lastError: Exception? = null
        for (candidate in candidates) {
            try {
                return assets.open(candidate)
            } catch (e: Exception) {
                lastError = e
            }
        }
        // The exception thrown is the one from the last candidate tried, so its message describes
        // the bare-path attempt.
        throw lastError ?: FileNotFoundException("Asset not found: $path (tried $candidates)")
    }

    private fun handleDeviceCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            // Returns this app's versionCode + versionName.
            "getVersionInfo" -> {
                try {
                    // API 33 and later use the PackageInfoFlags overload; older versions use the
                    // int-flags form.
                    val pInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        packageManager.getPackageInfo(packageName, PackageInfoFlagsApi.noFlags())
                    } else {
                        @Suppress("DEPRECATION")
                        packageManager.getPackageInfo(packageName, 0)
                    }
                    // On API 28 and later the long version code is read, which also carries the
                    // major version in its upper 32 bits.
                    val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        pInfo.longVersionCode
                    } else {
                        @Suppress("DEPRECATION")
                        pInfo.versionCode.toLong()
                    }
                    result.success(
                        mapOf(
                            "versionCode" to code,
                            "versionName" to (pInfo.versionName ?: "")
                        )
                    )
                } catch (e: Exception) {
                    // Any failure, such as the package not being found, is returned to Dart as
                    // VERSION_ERROR.
                    result.error("VERSION_ERROR", e.message, null)
                }
            }

            // Whether this app may install packages (always true before Android 8).
            "canRequestPackageInstalls" -> {
                // Before Android 8, installing from unknown sources was not a per-app permission,
                // so true is returned.
                val can = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    packageManager.canRequestPackageInstalls()
                } else true
                result.success(can)
            }

            // Hashed MediaDrm device-unique id, computed off the main thread;
            // null when it is unavailable.
            "getStableDeviceId" -> {
                // The result object is handed to the executor and answered later from the main
                // thread.
                deviceIdExecutor.execute { sendDrmDeviceId(result) }
            }

            /**
             * Device model ("manufacturer model" unless the model already
             * starts with the manufacturer), the user-assigned device name
             * when it differs from the model, and a SHA-256 fingerprint of
             * brand|device|model|board. Never throws.
             */
            "getDeviceTraits" -> {
                try {
                    // Example: manufacturer "foo" and model "Foo Z" keep "Foo Z", since the prefix
                    // test ignores case; model "Z" becomes "foo Z".
                    val manufacturer = (Build.MANUFACTURER ?: "").trim()
                    val modelRaw = Build.MODEL ?: ""
                    val deviceModel = modelRaw.trim().let { model ->
                        when {
                            manufacturer.isBlank() -> model
                            // Model already carries the maker prefix — no stutter.
                            model.lowercase().startsWith(manufacturer.lowercase()) ->
                                model
                            else -> "$manufacturer $model".trim()
                        }
                    }
                    // Settings.Global.DEVICE_NAME; empty when absent or equal to the model.
                    val deviceName = runCatching {
                        // runCatching turns a missing setting or a read failure into an empty
                        // device name.
                        Settings.Global.getString(contentResolver, Settings.Global.DEVICE_NAME)
                    }.getOrNull()?.trim().orEmpty().takeIf {
                        it.isNotEmpty() && !it.equals(modelRaw.trim(), ignoreCase = true)
                    } ?: ""
                    // String templates turn a null Build field into the text "null", so the
                    // fingerprint is always built.
                    val fingerprint = "${Build.BRAND}|${Build.DEVICE}|${Build.MODEL}|${Build.BOARD}"
                    // The digest is written as 64 lowercase hex characters, two per byte.
                    val hash = MessageDigest
                        .getInstance("SHA-256")
                        .digest(fingerprint.toByteArray(Charsets.UTF_8))
                        .joinToString("") { "%02x".format(it) }
                    result.success(
                        mapOf(
                            "deviceModel" to deviceModel,
                            "deviceName" to deviceName,
                            "hardwareFingerprint" to hash
                        )
                    )
                } catch (e: Exception) {
                    // The fallback still succeeds, with only the model filled in, so Dart never
                    // receives an error from this call.
                    result.success(
                        mapOf(
                            "deviceModel" to (Build.MODEL ?: ""),
                            "deviceName" to "",
                            "hardwareFingerprint" to ""
                        )
                    )
                }
            }

            /**
             * Whether this is a TV, free internal storage, total RAM and a
             * low-RAM flag (never set on TVs; set when the system reports a
             * low-RAM device or total RAM is at most 3 GiB). Any failure
             * degrades to the no-signal defaults.
             */
            "getDeviceStorageProfile" -> {
                try {
                    // The cast is not null-safe. If the service is missing it throws, and the
                    // catch returns the defaults.
                    val uiMode = getSystemService(UI_MODE_SERVICE) as UiModeManager
                    val pm = packageManager
                    val isTv =
                        pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                                uiMode.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
                    // Free space is measured on the volume that holds filesDir.
                    val free = StatFs(filesDir.absolutePath).availableBytes
                    val am = getSystemService(ACTIVITY_SERVICE) as? ActivityManager
                    // If ActivityManager is missing, memInfo keeps its defaults and totalMem is 0.
                    val memInfo = ActivityManager.MemoryInfo().also { am?.getMemoryInfo(it) }
                    val totalRam = memInfo.totalMem
                    // The range starts at 1, so an unknown total of 0 does not count as low RAM. A
                    // 2 GiB device is low-RAM, and a 4 GiB device is only if the system says so.
                    val lowRamDevice =
                        !isTv && am != null && (
                                am.isLowRamDevice ||
                                        (totalRam in 1L..(3L * 1024 * 1024 * 1024)))
                    result.success(
                        mapOf(
                            "isTv" to isTv,
                            "freeBytes" to free,
                            "isLowRamDevice" to lowRamDevice,
                            "totalRamBytes" to totalRam
                        )
                    )
                } catch (e: Exception) {
                    // -1 marks free space and RAM as unknown, which Dart can tell apart from real
                    // zero values.
                    result.success(
                        mapOf(
                            "isTv" to false,
                            "freeBytes" to -1L,
                            "isLowRamDevice" to false,
                            "totalRamBytes" to -1L
                        )
                    )
                }
            }

            /**
             * Opens the "install unknown apps" settings page when the
             * permission is missing (Android 8+) and returns false; returns
             * true if we already have it.
             */
            "requestInstallPermission" -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    !packageManager.canRequestPackageInstalls()
                ) {
                    val intent =
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:$packageName")
                        )
                    // NEW_TASK lets the settings screen open as its own task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    // false means the settings page was opened. Dart must call again after the
                    // user returns to learn the outcome.
                    result.success(false)
                } else {
                    result.success(true)
                }
            }

            /**
             * Installs a downloaded APK:
             *   - Android 12+ (API 31+): stream the file into a [PackageInstaller]
             *     session and route the result to [ApkInstallReceiver].
             *   - older versions: hand the file to the system installer via
             *     [FileProvider].
             */
            "installApk" -> {
                val apkPath = call.argument<String>("apkPath")
                if (apkPath == null || apkPath.isBlank()) {
                    result.error("INVALID_ARGS", "apkPath is required", null)
                    return
                }
                val file = File(apkPath)
                // The path is checked for existence only; whether it is a valid APK is left to the
                // installer.
                if (!file.exists()) {
                    result.error("FILE_NOT_FOUND", "APK not found: $apkPath", null)
                    return
                }
                // Trigger runtime install permission if missing (Android 8+)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    !packageManager.canRequestPackageInstalls()
                ) {
                    val intent = Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:$packageName")
                    )
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    // Returns a string, not an error, so Dart can tell "permission page opened"
                    // apart from a failed install.
                    result.success("needs_permission")
                    return
                }

                try {
                    // On API 31 and later the reply comes from installWithPackageInstaller. The
                    // return stops this method from answering a second time.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        installExecutor.execute { installWithPackageInstaller(file, result) }
                        return
                    }
                    // Below API 31, the system installer is launched directly on the main thread.
                    if (launchLegacyInstaller(file)) result.success("launched")
                    else result.error("INSTALL_ERROR", "Unable to launch installer", null)
                } catch (e: Exception) {
                    result.error("INSTALL_ERROR", e.message, null)
                }
            }

            else -> result.notImplemented()
        }
    }

    /** Runs on [deviceIdExecutor]; replies on the main thread. */
    private fun sendDrmDeviceId(result: MethodChannel.Result) {
        // Stays null on any failure, so Dart receives null rather than an error.
        var deviceId: String? = null
        var drm: MediaDrm? = null
        try {
            // The scheme UUID is fixed by these two longs. If the device lacks that scheme, the
            // constructor throws and the reply is null.
            val drmScheme = UUID(-1301668207276963122L, -6645017420763422227L)
            drm = MediaDrm(drmScheme)
            val raw = drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)
            // An empty property is treated the same as unavailable.
            if (raw.isNotEmpty()) {
                val hash = MessageDigest.getInstance("SHA-256").digest(raw)
                val hex = hash.joinToString("") { "%02X".format(it) }
                // The 64-character uppercase hex digest is cut to its first 24 characters, 12
                // digest bytes, behind the KRW- prefix. coerceAtMost guards a shorter string.
                deviceId = "KRW-" + hex.substring(startIndex = 0, endIndex = 24.coerceAtMost(hex.length))
            }
        } catch (e: Throwable) {
            deviceId = null
        } finally {
            try {
                // Released in finally so the DRM session is freed on every path. Release errors
                // are ignored.
                drm?.release()
            } catch (e: Throwable) {
            }
        }
        val reply = deviceId
        // The reply is posted to the main thread because channel results must be answered there.
        uiHandler.post { replyDeviceId(result, reply) }
    }

    private fun replyDeviceId(result: MethodChannel.Result, deviceId: String?) {
        result.success(deviceId)
    }

    /** Streams the APK into a [PackageInstaller] session; the result is
     *  delivered to [ApkInstallReceiver]. Falls back to the legacy
     *  installer on failure. */
    private fun installWithPackageInstaller(file: File, result: MethodChannel.Result) {
        // Runs on installExecutor. Every path replies through runOnUiThread exactly once.
        try {
            val packageInstaller = packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL
            )
            // Setting the app package name makes the session accept only an APK with this app's
            // package name.
            params.setAppPackageName(packageName)
            SessionParamsApi.applyInstallOptions(params)
            val sessionId = packageInstaller.createSession(params)
            val session = packageInstaller.openSession(sessionId)
            // use closes the session after commit. On an exception the session is closed without
            // being committed.
            session.use {
                FileInputStream(file).use { input ->
                    session.openWrite("base.apk", 0, file.length()).use { out ->
                        input.copyTo(out)
                        // fsync ensures the APK bytes are on disk before the session is committed.
                        session.fsync(out)
                    }
                }

                val callbackIntent = Intent(this, ApkInstallReceiver::class.java)
                // On API 31 and later a mutability flag is required. Mutable lets the installer
                // add its status extras to the broadcast.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                // Using sessionId as the request code keeps the PendingIntents of different
                // sessions separate.
                val sender = PendingIntent.getBroadcast(this, sessionId, callbackIntent, flags)
                session.commit(sender.intentSender)
            }
            // "launching" means the session was committed, not that the install finished. The
            // outcome reaches ApkInstallReceiver later.
            runOnUiThread { replyLaunching(result) }
        } catch (e: Exception) {
            Log.w("TelviZoUpdater", "PackageInstaller failed, falling back", e)
            runOnUiThread {
                fallbackToLegacyInstall(file, result, e)
            }
        }
    }

    private fun replyLaunching(result: MethodChannel.Result) {
        result.success("launching")
    }

    /**
     * If the legacy launch also fails, Dart gets the original PackageInstaller message, not the
     * legacy error.
     */
    private fun fallbackToLegacyInstall(file: File, result: MethodChannel.Result, e: Exception) {
        if (launchLegacyInstaller(file)) {
            result.success("launched")
        } else {
            result.error("INSTALL_ERROR", e.message, null)
        }
    }

    /** Hands the APK to the system installer through the app's [FileProvider]. */
    private fun launchLegacyInstaller(file: File): Boolean {
        return try {
            // The authority is the package name plus ".fileprovider". If the file lies outside the
            // provider's configured paths, getUriForFile throws and this returns false.
            val uri = FileProvider.getUriForFile(
                this,
                applicationContext.packageName + ".fileprovider",
                file
            )
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI without storage permission.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            true
        } catch (e: Exception) {
            Log.e("TelviZoUpdater", "Legacy installer failed", e)
            false
        }
    }

    /** Stores the state pushed by Dart for the cast service and forwards it to a running service. */
    private fun handleTransferState(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "transferState") {
            val arguments = call.arguments
            // The lock is shared with the service, so it never reads a half-updated map.
            synchronized(VideokeCastService.lastStateLock) {
                // Maps are merged, not replaced, and non-String keys are skipped. For example, a
                // stored {a:1} plus an incoming {b:2} gives {a:1, b:2}, and any stored non-map
                // value is cleared.
                if (arguments is Map<*, *>) {
                    for ((key, value) in arguments) {
                        if (key is String) {
                            VideokeCastService.lastStateMap[key] = value
                        }
                    }
                    VideokeCastService.lastStateValue = null
                } else if (arguments != null) {
                    // A non-map value replaces everything stored. A null argument changes nothing
                    // stored but is still forwarded below.
                    VideokeCastService.lastStateMap.clear()
                    VideokeCastService.lastStateValue = arguments
                }
            }
            val service = VideokeCastService.instance?.get()
            if (service != null) {
                // forwardState runs directly on the main looper; otherwise it is posted to the
                // service's handler.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    service.forwardState(arguments)
                } else {
                    service.mainHandler.post { service.forwardState(arguments) }
                }
            }
            // Succeeds even when no service is running; the state stored above is still kept in
            // the service's static fields.
            result.success(true)
            return
        }
        result.notImplemented()
    }

    /** Presentation display channel handler. */
    private fun handleDisplayCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getDisplays" -> {
                // Each display is reported with its id, its name (empty if null) and whether it is
                // wired.
                val displays = findExternalDisplays().map { display ->
                    val isWired = isWiredDisplay(display)
                    mapOf(
                        "displayId" to display.displayId,
                        "name" to (display.name ?: ""),
                        "isWired" to isWired
                    )
                }
                // The service is refreshed only when at least one external display exists.
                if (displays.isNotEmpty()) {
                    VideokeCastService.refreshDisplays(this)
                }
                result.success(displays)
            }
            "openCastPicker" -> {
                // Tries the cast settings screen first and the display settings second, and
                // reports an error only if both fail.
                try {
                    val intent = Intent(Settings.ACTION_CAST_SETTINGS)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    result.success(true)
                } catch (e: Exception) {
                    // No cast settings screen: fall back to the display settings.
                    try {
                        val intent = Intent(Settings.ACTION_DISPLAY_SETTINGS)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                        result.success(true)
                    } catch (e1: Exception) {
                        result.error("CAST_INTENT_ERROR", e1.localizedMessage, null)
                    }
                }
            }
            "showPresentation" -> {
                // A missing displayId becomes -1 and is looked up like any other id, among
                // external displays only.
                val displayId = call.argument<Int>("displayId") ?: -1
                val target = findExternalDisplays().firstOrNull { it.displayId == displayId }
                if (target != null) {
                    VideokeCastService.showPresentation(this, displayId)
                    result.success(true)
                } else {
                    result.error("NO_DISPLAY", "Display $displayId not found", null)
                }
            }
            "dismissPresentation" -> {
                // castActive is cleared before the dismiss is posted, so other code sees casting
                // as stopped at once.
                VideokeCastService.castActive = false
                val service = VideokeCastService.instance?.get()
                if (service != null) {
                    service.mainHandler.post { service.dismissPresentation() }
                }
                result.success(true)
            }
            "setPocketLock" -> {
                // Only a Boolean true arms pocket mode. Null or a non-Boolean value disarms it.
                applyPocketLock(call.argument<Any>("enabled") == true)
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    fun getHostDisplayId(): Int {
        // Prefer the display of the window's decor view; fall back to the
        // context display on API 30+, then to the default display.
        val windowDisplayId = window?.decorView?.display?.displayId
        // The decor view's display is null until the window is attached, which is when the
        // fallbacks apply.
        if (windowDisplayId != null) return windowDisplayId
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val contextDisplayId = display?.displayId
            if (contextDisplayId != null) return contextDisplayId
        }
        // The default display id is used when neither the window nor the context reports one.
        return Display.DEFAULT_DISPLAY
    }

    /**
     * External displays: PRESENTATION-category displays plus every display,
     * de-duplicated by id and filtered against the host display.
     */
    fun findExternalDisplays(): List<Display> {
        // Before configureFlutterEngine sets displayManager, no displays are reported.
        val dm = displayManager ?: return emptyList()
        val hostId = getHostDisplayId()
        // A null array from either query is treated as empty.
        val presentationDisplays = (dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION) ?: emptyArray()).toList()
        val allDisps = (dm.displays ?: emptyArray()).toList()
        // Merge + de-dup by displayId.
        val combined = (presentationDisplays + allDisps).distinctBy { it.displayId }

        // The host display id is passed in so the classifier can exclude the display this activity
        // is on.
        val external = combined.filter { d -> DisplayClassifier.isExternalDisplay(this, d, hostId) }
        // Sorted by descending id, so callers that take the first entry get the highest-numbered
        // external display.
        return external.sortedByDescending { it.displayId }
    }

    /**
     * Central detection point for wired vs wireless cast.
     */
    private fun isWiredDisplay(display: Display): Boolean {
        // The host display id is recomputed on every call, so the result follows the window if it
        // moves to another display.
        return DisplayClassifier.isWiredDisplay(this, display, getHostDisplayId())
    }

}
