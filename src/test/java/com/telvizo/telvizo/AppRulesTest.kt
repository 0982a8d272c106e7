/*
 * Robolectric tests that drive the app through Device: they launch the activity, add displays,
 * call method channels by name and read what was sent to Dart. Each test checks a rule that spans
 * several calls, for example how stored state is merged or replaced, how device traits are formed,
 * and how the catalog extractor treats files already present. Other tests check which locks the
 * service holds for each kind of display, and how audio focus and the keep-screen-on flag follow
 * app state.
 */
package com.telvizo.telvizo

import android.app.ActivityManager
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.os.PowerManager
import android.provider.Settings
import android.view.WindowManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** The rules the state, updater, catalog and audio jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class AppRulesTest {
    /**
     * JUnit creates a new instance of the class for each test, so every test starts with its own
     * Device.
     */
    private val device = Device()

    @Test
    fun stateMapsMergeOtherValuesReplaceAndNullIsOnlyForwarded() {
        device.launch()
        // The HDMI display brings up the stage whose messenger is read after the null transfer.
        device.addDisplay("HDMI Screen")
        device.call(SYNC, "transferState", mapOf("a" to 1, 7 to "dropped"))
        device.call(SYNC, "transferState", mapOf("b" to 2))
        assertEquals(mapOf("a" to 1, "b" to 2), VideokeCastService.latestState())
        device.call(SYNC, "transferState", listOf(1, 2))
        assertEquals(listOf(1, 2), VideokeCastService.latestState())
        device.call(SYNC, "transferState", null)
        assertEquals(listOf(1, 2), VideokeCastService.latestState())
        // Formats the stage's last message as "method arguments" to check that the null was
        // forwarded, even though it was not stored.
        assertEquals("onState null", device.stageMessenger!!.sent().last().let { "${it.method} ${it.arguments}" })
        device.call(SYNC, "transferState", mapOf("c" to 3))
        assertEquals(mapOf("c" to 3), VideokeCastService.latestState())
    }

    @Test
    fun deviceModelNameAndLowRamRules() {
        device.launch()
        fun traits() = device.call(UPDATER, "getDeviceTraits").value as Map<*, *>
        ShadowBuild.setManufacturer("Xy")
        // The model already begins with the manufacturer apart from case, so deviceModel is
        // expected unprefixed as "xy Z1", and a device name equal to the model ignoring case is
        // expected to come back empty.
        ShadowBuild.setModel("xy Z1")
        Settings.Global.putString(device.app.contentResolver, "device_name", "XY Z1")
        assertEquals(listOf("xy Z1", ""), traits().let { listOf(it["deviceModel"], it["deviceName"]) })
        // A bare model "Z1" is expected to gain the manufacturer prefix, giving "Xy Z1", and a
        // distinct device name is passed through.
        ShadowBuild.setModel("Z1")
        Settings.Global.putString(device.app.contentResolver, "device_name", "Living room")
        assertEquals(listOf("Xy Z1", "Living room"), traits().let { listOf(it["deviceModel"], it["deviceName"]) })

        val activityManager = device.app.getSystemService(ActivityManager::class.java)
        fun lowRam(totalGiB: Long): Any? {
            // shl 30 turns GiB into bytes: 3 gives 3221225472.
            shadowOf(activityManager).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = totalGiB shl 30 })
            return (device.call(UPDATER, "getDeviceStorageProfile").value as Map<*, *>)["isLowRamDevice"]
        }
        // The expected threshold lies between 3 and 4 GiB: 3 GiB counts as low RAM and 4 GiB does
        // not.
        assertEquals(listOf(true, false), listOf(lowRam(3), lowRam(4)))
        shadowOf(activityManager).setIsLowRamDevice(true)
        // The platform's own low-RAM flag is expected to win over 8 GiB of memory.
        assertEquals(true, lowRam(8))
        shadowOf(device.app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        // With the leanback (TV) feature present, even 2 GiB with the low-RAM flag still set
        // reports false, so TV overrides both other rules.
        assertEquals(false, lowRam(2))
    }

    @Test
    fun catalogKeepsAFileOfTheRightSizeAndReplacesAStaleOne() {
        device.launch()
        val dir = File(device.app.cacheDir, "kept").apply { mkdirs() }
        val idxSize = device.app.assets.open("flutter_assets/assets/catalog/SONGS.IDX").readBytes().size
        // Same length as the bundled IDX but filled with 'k' bytes, so an unchanged file after
        // extraction shows that an IDX of the right size is left alone.
        val kept = File(dir, "SONGS.IDX").apply { writeBytes(ByteArray(idxSize) { 'k'.code.toByte() }) }
        File(dir, "SONGS.DAT").writeText("stale")
        File(dir, "SONGS.DAT.tmp").writeText("leftover")
        val reply = device.call(CATALOG, "extractCatalog", mapOf("targetDir" to dir.path)).value as Map<*, *>
        assertEquals(String(ByteArray(idxSize) { 'k'.code.toByte() }), kept.readText())
        // The "stale" DAT is expected to be rewritten, and the reported datBytes must match the
        // new file's length.
        assertEquals(File(dir, "SONGS.DAT").length(), reply["datBytes"])
        assertFalse(File(dir, "SONGS.DAT.tmp").exists())
        // Only the two catalog files remain; sorting makes the check independent of the order in
        // which the file system lists them.
        assertEquals(listOf("SONGS.DAT", "SONGS.IDX"), dir.list()!!.sorted())
    }

    @Test
    fun installApkRefusesBadArgumentsMissingFilesAndMissingPermission() {
        device.launch()
        assertEquals("INVALID_ARGS", device.call(UPDATER, "installApk", mapOf("apkPath" to " ")).errorCode)
        assertEquals("FILE_NOT_FOUND", device.call(UPDATER, "installApk", mapOf("apkPath" to "/nowhere.apk")).errorCode)
        shadowOf(device.app.packageManager).setCanRequestPackageInstalls(false)
        val apk = File(device.app.cacheDir, "u.apk").apply { writeText("apk") }
        // An existing file without install permission still answers success, with
        // "needs_permission", and opens a screen whose data is this app's package URI.
        assertEquals("success needs_permission", device.call(UPDATER, "installApk", mapOf("apkPath" to apk.path)).toString())
        assertEquals("package:${device.app.packageName}", device.otherActivities.last().dataString)
    }

    /**
     * Returns [wake lock held, wifi lock held] for the running service by reading its private
     * fields with reflection; a null lock counts as not held.
     */
    private fun locks(): List<Boolean> {
        // Fails with NullPointerException if no service instance is running.
        val svc = VideokeCastService.instance!!.get()!!
        fun field(name: String) = VideokeCastService::class.java.getDeclaredField(name).apply { isAccessible = true }.get(svc)
        return listOf((field("wakeLock") as PowerManager.WakeLock?)?.isHeld == true, (field("wifiLock") as WifiManager.WifiLock?)?.isHeld == true)
    }

    @Test
    fun locksFollowTheKindOfCastAndWebRemoteClients() {
        device.launch()
        val hdmi = device.addDisplay("HDMI Screen")
        assertEquals(listOf(true, false), locks())
        val cast = device.addDisplay("Wireless display")
        device.call(PD, "showPresentation", mapOf("displayId" to cast))
        assertEquals(listOf(true, true), locks())
        device.call(PD, "showPresentation", mapOf("displayId" to hdmi))
        device.call(FX, "setPlaybackActive", mapOf("active" to true))
        VideokeCastService.notifyWebRemoteLockState(true)
        assertEquals(listOf(true, true), locks())
        VideokeCastService.notifyWebRemoteLockState(false)
        assertEquals(listOf(true, false), locks())
    }

    @Test
    fun audioFocusLostIsAskedForAgainAndRegainedRecoversTheRoute() {
        device.launch()
        device.call(FX, "setPlaybackActive", mapOf("active" to true))
        val audio = shadowOf(device.app.getSystemService(AudioManager::class.java))
        val first = audio.lastAudioFocusRequest
        first.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        device.pause()
        assertNotSame(first, audio.lastAudioFocusRequest)
        audio.lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        // The route message is checked only after the clock has moved 300 ms, so a delayed
        // recovery has had time to run.
        device.advance(300)
        assertEquals("onAudioRouteChanged null", device.sent(FX).last())
    }

    @Test
    fun theScreenStaysOnWhileAnyOfTheThreeFlagsHolds() {
        val window = device.launch().window
        fun keptOn() = window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        device.call(FX, "setCatalogSyncActive", mapOf("active" to true))
        device.call(PD, "setPocketLock", mapOf("enabled" to true))
        device.call(FX, "setPlaybackActive", mapOf("active" to true))
        // enabled is "yes" rather than a Boolean. Once sync ends, the final check expects the
        // screen flag cleared, which could not hold if "yes" had left pocket lock on.
        device.call(PD, "setPocketLock", mapOf("enabled" to "yes"))
        device.call(FX, "setPlaybackActive", mapOf("active" to false))
        // Playback is off and pocket lock reads as off, so catalog sync alone is what keeps the
        // screen on here.
        assertEquals(true, keptOn())
        device.call(FX, "setCatalogSyncActive", mapOf("active" to false))
        assertEquals(false, keptOn())
    }
}
