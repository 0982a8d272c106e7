/*
 * Robolectric tests of the native side, each starting MainActivity through Device and calling the
 * five method channels named by the constants below. Replies are compared by their toString form,
 * such as "success true" or "error CODE: message". Messages sent to Dart are read as "method
 * arguments" strings. Service fields and platform shadows are checked directly, some through
 * reflection on private fields.
 */
package com.telvizo.telvizo

import android.content.ComponentCallbacks2
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.PowerManager
import android.view.View
import android.view.WindowManager
import devicestubs.ShadowDeviceDrm
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowPowerManager

/**
 * Top-level constants, so AppRulesTest in the same package uses the same channel names; each must
 * match a name the app registers, as the first test checks.
 */
const val PD = "com.telvizo.telvizo/presentation_display"
const val SYNC = "com.telvizo.telvizo/presentation_sync"
const val CATALOG = "com.telvizo/catalog_extractor"
const val UPDATER = "com.telvizo/app_updater"
const val FX = "com.telvizo/audio_fx"

/** One test a job, run as the Dart UI runs it: MainActivity started, its channels called. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val device = Device()
    /**
     * Read on every access, so it returns the running service at that moment, or null once the
     * service has stopped.
     */
    private val service get() = VideokeCastService.instance?.get()

    @Test
    fun startRegistersTheFiveChannelsAndEachAnswers() {
        device.launch()
        assertEquals(listOf(PD, SYNC, UPDATER, FX, CATALOG), device.messenger.channels())
        assertEquals("success []", device.call(PD, "getDisplays").toString())
        assertEquals("success true", device.call(SYNC, "transferState", mapOf("a" to 1)).toString())
        assertEquals("success true", device.call(FX, "getAudioEnhance").toString())
        assertEquals("success {versionCode=1, versionName=1.0.0}", device.call(UPDATER, "getVersionInfo").toString())
        assertTrue(device.call(CATALOG, "nothing").notImplemented)
    }

    @Test
    fun getDisplaysListsExternalDisplaysWiredOrWireless() {
        device.launch()
        val hdmi = device.addDisplay("HDMI Screen")
        val cast = device.addDisplay("Wireless display")
        val displays = device.call(PD, "getDisplays").value as List<*>
        assertEquals(listOf(mapOf("displayId" to cast, "name" to "Wireless display", "isWired" to false),
            mapOf("displayId" to hdmi, "name" to "HDMI Screen", "isWired" to true)), displays)
    }

    @Test
    fun showPresentationPutsTheStageEngineOnTheDisplay() {
        device.launch()
        device.call(FX, "setPlaybackActive", mapOf("active" to true))
        val id = device.addDisplay("HDMI Screen")
        assertEquals("success true", device.call(PD, "showPresentation", mapOf("displayId" to id)).toString())
        val svc = service!!
        assertTrue(svc.presentation!!.isShowing)
        assertEquals(id, svc.presentation!!.display.displayId)
        assertSame(svc.secondaryEngine, svc.presFlutterView!!.attachedFlutterEngine)
        assertEquals("setInitialRoute /stage", device.stageMessenger!!.sent().first().let { "${it.method} ${it.arguments}" })
        assertEquals("onPresentationStateChanged {showing=true, displayId=$id, isWired=true}", device.sent(PD).last())
        assertEquals("error NO_DISPLAY: Display 77 not found", device.call(PD, "showPresentation", mapOf("displayId" to 77)).toString())
    }

    @Test
    fun withoutALiveHostTheStageRunsAsAnActivity() {
        device.launch()
        VideokeCastService.hostActivity = null
        val id = device.addDisplay("HDMI Screen")
        val stage = StageActivity.instance!!.get()!!
        assertEquals(id, stage.targetDisplayId)
        assertSame(service!!.secondaryEngine, service!!.stageActivityFlutterView!!.attachedFlutterEngine)
        assertEquals("onPresentationStateChanged {showing=true, displayId=$id, isWired=true}", device.sent(PD).last())
        // relaunched on another display: the new stage attaches before the old one is destroyed
        val other = device.addDisplay("HDMI 2")
        device.call(PD, "showPresentation", mapOf("displayId" to other))
        val next = StageActivity.instance!!.get()!!
        assertNotSame(stage, next)
        assertSame(service!!.secondaryEngine, service!!.stageActivityFlutterView!!.attachedFlutterEngine)
        next.finish()
        device.pump()
        // The closing report carries isWired=false here, as it does in dismissPresentation,
        // whatever the display's name.
        assertEquals("onPresentationStateChanged {showing=false, displayId=$other, isWired=false}", device.sent(PD).last())
        assertNull(device.service)
    }

    @Test
    fun dismissPresentationEndsTheStageAndTheIdleService() {
        device.launch()
        val id = device.addDisplay("HDMI Screen")
        assertNotNull(service!!.presentation)
        device.call(PD, "dismissPresentation")
        assertEquals("onPresentationStateChanged {showing=false, displayId=$id, isWired=false}", device.sent(PD).last())
        assertNull(device.service)
        assertFalse(VideokeCastService.castActive)
    }

    @Test
    fun displaysPluggedInAndOutAreShownAndReported() {
        device.launch()
        val id = device.addDisplay("HDMI Screen")
        assertEquals("onDisplayAdded {displayId=$id}", device.sent(PD).first())
        assertEquals(id, service!!.activeDisplayId)
        device.removeDisplay(id)
        assertEquals("onDisplayDisconnected null", device.sent(PD).last())
        assertNull(device.service)
        val other = device.addDisplay("Built-in screen")
        device.removeDisplay(other)
        assertEquals("onDisplayRemoved {displayId=$other}", device.sent(PD).last())
    }

    @Test
    fun transferStateMergesAndForwardsToTheStage() {
        device.launch()
        device.addDisplay("HDMI Screen")
        device.call(SYNC, "transferState", mapOf("song" to "1", "score" to 5))
        device.call(SYNC, "transferState", mapOf("score" to 9))
        assertEquals("onState {score=9}", device.stageMessenger!!.sent().last().let { "${it.method} ${it.arguments}" })
        assertEquals(mapOf("song" to "1", "score" to 9), device.stage(SYNC, "requestInitialState").value)
        device.call(SYNC, "transferState", "paused")
        assertEquals("paused", device.stage(SYNC, "requestInitialState").value)
    }

    @Test
    fun pocketLockDimsAndKeepsTheScreenOn() {
        val window = device.launch().window
        device.call(PD, "setPocketLock", mapOf("enabled" to true))
        assertEquals(0.01f, window.attributes.screenBrightness)
        assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        device.call(PD, "setPocketLock", mapOf("enabled" to false))
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, window.attributes.screenBrightness)
        assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0)
    }

    @Test
    fun castPickerOpensCastSettingsElseDisplaySettings() {
        device.launch()
        assertEquals("success true", device.call(PD, "openCastPicker").toString())
        assertEquals("android.settings.CAST_SETTINGS", device.otherActivities.last().action)
        shadowOf(device.app).checkActivities(true)
        val displaySettings = Intent("android.settings.DISPLAY_SETTINGS")
        shadowOf(device.app.packageManager).addResolveInfoForIntent(displaySettings, ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "com.android.settings"; name = "Display" }
        })
        assertEquals("success true", device.call(PD, "openCastPicker").toString())
        assertEquals("android.settings.DISPLAY_SETTINGS", device.otherActivities.last().action)
    }

    @Test
    fun extractCatalogCopiesTheBundledFilesWithProgress() {
        device.launch()
        val dir = File(device.app.cacheDir, "catalog")
        val reply = device.call(CATALOG, "extractCatalog", mapOf("targetDir" to dir.path)).value as Map<*, *>
        val assets = device.app.assets
        fun asset(name: String) = assets.open("flutter_assets/assets/catalog/$name").readBytes()
        assertEquals(asset("SONGS.IDX").toList(), File(dir, "SONGS.IDX").readBytes().toList())
        assertEquals((asset("SONGS.DAT.part0") + asset("SONGS.DAT.part1")).toList(), File(dir, "SONGS.DAT").readBytes().toList())
        // idxBytes is converted to Long because the reply carries lengths as Long, matching
        // File.length.
        assertEquals(mapOf("idxBytes" to asset("SONGS.IDX").size.toLong(), "datBytes" to File(dir, "SONGS.DAT").length(), "targetDir" to dir.absolutePath), reply)
        assertTrue(device.sent(CATALOG).last().startsWith("progress {progress=1.0,"))
        val blocked = File(device.app.cacheDir, "plain-file").apply { writeText("x") }
        // A targetDir that is an existing plain file makes extractCatalogAssets fail with
        // EXTRACT_FAILED; that answer also shows that this method name is handled, unlike
        // "nothing" in the first test.
        assertEquals("EXTRACT_FAILED", device.call(CATALOG, "extractCatalogAssets", mapOf("targetDir" to blocked.path)).errorCode)
    }

    @Test
    fun updaterAnswersItsCalls() {
        device.launch()
        shadowOf(device.app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals("success true", device.call(UPDATER, "canRequestPackageInstalls").toString())
        System.setProperty(ShadowDeviceDrm.SETTING, "device-1")
        try {
            // %02X gives two upper-case hex digits per byte, so take(24) keeps the first 12 bytes
            // of the digest: the expected id is "KRW-" plus those 24 characters.
            val hex = MessageDigest.getInstance("SHA-256").digest("device-1".toByteArray()).joinToString("") { "%02X".format(it) }
            assertEquals("KRW-" + hex.take(24), device.call(UPDATER, "getStableDeviceId").value)
        } finally {
            // Cleared in finally, so the next call and other tests see no setting even if the
            // assertion fails.
            System.clearProperty(ShadowDeviceDrm.SETTING)
        }
        assertNull(device.call(UPDATER, "getStableDeviceId").value)
        // Only the length of the fingerprint is checked: 64 characters.
        assertEquals(64, ((device.call(UPDATER, "getDeviceTraits").value as Map<*, *>)["hardwareFingerprint"] as String).length)
        assertEquals(false, (device.call(UPDATER, "getDeviceStorageProfile").value as Map<*, *>)["isTv"])
        shadowOf(device.app.packageManager).setCanRequestPackageInstalls(false)
        assertEquals("success false", device.call(UPDATER, "requestInstallPermission").toString())
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", device.otherActivities.last().action)
    }

    @Test
    fun installApkCommitsASessionAndTheReceiverActsOnItsStatus() {
        device.launch()
        shadowOf(device.app.packageManager).setCanRequestPackageInstalls(true)
        val apk = File(device.app.cacheDir, "update.apk").apply { writeBytes(ByteArray(100) { it.toByte() }) }
        assertEquals("success launching", device.call(UPDATER, "installApk", mapOf("apkPath" to apk.path)).toString())
        val installer = device.app.packageManager.packageInstaller
        val session = installer.mySessions.single()
        assertEquals(device.app.packageName, session.appPackageName)
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        device.app.sendBroadcast(Intent(device.app, ApkInstallReceiver::class.java)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        // Broadcasts are delivered on the main looper, so the queue is run before the launched
        // activity is checked.
        device.pump()
        assertEquals(confirm.action, device.otherActivities.last().action)
    }

    @Test
    fun audioFxIsAppliedReadAndReleased() {
        device.launch()
        assertEquals(mapOf("enabled" to false, "equalizer" to false, "bassBoost" to false, "dynamicsProcessing" to true),
            device.call(FX, "setAudioEnhance", mapOf("enabled" to false, "sessionId" to 0)).value)
        assertEquals(false, device.call(FX, "getAudioEnhance").value)
        assertEquals(true, device.call(FX, "releaseAudioFx").value)
        assertEquals(true, (device.call(FX, "setAudioEnhance", mapOf("enabled" to true)).value as Map<*, *>)["dynamicsProcessing"])
    }

    @Test
    fun playbackRunsTheServiceInTheForegroundWithFocusSessionAndLocks() {
        val window = device.launch().window
        device.call(FX, "setPlaybackActive", mapOf("active" to true))
        val svc = service!!
        assertNotNull(shadowOf(svc).lastForegroundNotification)
        val audio = device.app.getSystemService(AudioManager::class.java)
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audio).lastAudioFocusRequest.durationHint)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(mediaSessionActive(svc))
        device.call(FX, "setPlaybackActive", mapOf("active" to false))
        assertNull(device.service)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0)
        device.call(FX, "setCatalogSyncActive", mapOf("active" to true))
        assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test
    fun backgroundTickReachesDartWhilePlayingInTheBackground() {
        device.launch()
        device.call(FX, "setPlaybackActive", mapOf("active" to true))
        device.pause()
        device.advance(2000)
        assertTrue(device.sent(FX).count { it.startsWith("onBackgroundTick") } >= 2)
        device.resume()
        val ticks = device.sent(FX).size
        device.advance(3000)
        // The total count of audio-channel messages is compared, not just ticks, so any message
        // sent after resume fails the test.
        assertEquals(ticks, device.sent(FX).size)
    }

    @Test
    fun anAudioDeviceAddedRebuildsTheFxAndTellsDart() {
        device.launch()
        device.call(FX, "setPlaybackActive", mapOf("active" to true))
        val audio = device.app.getSystemService(AudioManager::class.java)
        shadowOf(audio).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build(), true)
        device.advance(300)
        assertEquals("onAudioRouteChanged null", device.sent(FX).last())
    }

    @Test
    fun trimMemoryReachesDartOffTvAndATvIsImmersive() {
        val activity = device.launch()
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        device.pump()
        assertEquals("onTrimMemory {level=20}", device.sent(FX).last())
        shadowOf(device.app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        // The leanback feature is set before this pause and resume, so the immersive flags are
        // expected to be in place after the resume.
        device.pause()
        device.resume()
        @Suppress("DEPRECATION")
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY != 0)
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
        device.pump()
        assertEquals("onTrimMemory {level=20}", device.sent(FX).last())
    }

    @Test
    fun serviceIntentsStopDismissAndShow() {
        device.launch()
        val id = device.addDisplay("HDMI Screen")
        fun send(action: String) {
            device.app.startService(Intent(device.app, VideokeCastService::class.java).setAction(action).putExtra("display_id", id))
            device.pump()
        }
        send("com.telvizo.telvizo.ACTION_DISMISS_DISPLAY")
        assertNull(device.service)
        send("com.telvizo.telvizo.ACTION_SHOW_DISPLAY")
        assertTrue(service!!.presentation!!.isShowing)
        send("com.telvizo.telvizo.ACTION_STOP_VIDEOKE_SERVICE")
        assertNull(device.service)
        assertEquals("onPresentationStateChanged {showing=false, displayId=$id, isWired=false}", device.sent(PD).last())
    }

    /**
     * Reads the private mediaSession field by reflection; if the field is null, the cast to the
     * non-null MediaSession type throws and the test fails.
     */
    private fun mediaSessionActive(svc: VideokeCastService): Boolean {
        val field = VideokeCastService::class.java.getDeclaredField("mediaSession").apply { isAccessible = true }
        return (field.get(svc) as android.media.session.MediaSession).isActive
    }
}
