/*
 * Checks, with Robolectric displays, how DisplayClassifier sorts displays into external and wired,
 * which external display the cast service picks at launch, when showPresentation keeps or replaces
 * the stage engine, and what removing displays does. Each test gets a fresh Device, whose init
 * clears the static cast state, then adds displays or launches the app and inspects
 * VideokeCastService.instance and the messages sent to Dart.
 */
package com.telvizo.telvizo

import android.hardware.display.DisplayManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.view.Display
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import unnamed.DisplayClassifier

/** The rules the display jobs rest on: which displays count, which is chosen, re-anchoring, teardown. */
@RunWith(RobolectricTestRunner::class)
class DisplayRulesTest {
    private val device = Device()

    /**
     * Adds a display through Device, so listeners have run, and returns its Display object for
     * DisplayClassifier.
     */
    private fun display(name: String, flags: Int = 0): Display =
        device.app.getSystemService(DisplayManager::class.java)!!.getDisplay(device.addDisplay(name, flags))

    /** "external wired" for each display, as DisplayClassifier judges it from the phone's display. */
    private fun judge(vararg displays: Display) = displays.map {
        "${DisplayClassifier.isExternalDisplay(device.app, it, 0)} ${DisplayClassifier.isWiredDisplay(device.app, it, 0)}"
    }

    @Test
    fun classifierRulesByNameFlagsAudioAndOwnDisplay() {
        val phone = device.app.getSystemService(DisplayManager::class.java)!!.getDisplay(Display.DEFAULT_DISPLAY)
        val hdmi = display("HDMI Screen")
        val excluded = display("Virtual HDMI overlay")
        val wireless = display("Miracast TV")
        val plain = display("Built-in screen")
        val presentation = display("Built-in screen", Display.FLAG_PRESENTATION)
        val private = display("HDMI Screen", Display.FLAG_PRESENTATION or Display.FLAG_PRIVATE)
        // In judge's order: an HDMI name is external and wired, the virtual overlay is left out
        // despite its HDMI name, Miracast is external but not wired, a plain name counts only with
        // FLAG_PRESENTATION, and FLAG_PRIVATE rules out even an HDMI name.
        assertEquals(listOf("false false", "true true", "false false", "true false", "false false", "true true", "false false"),
            judge(phone, hdmi, excluded, wireless, plain, presentation, private))
        // The same HDMI display is not external when it is the app's own display.
        assertEquals(false, DisplayClassifier.isExternalDisplay(device.app, hdmi, hdmi.displayId))
        // any wired audio output makes a plainly named display external and wired, but never a wireless one
        val audio = device.app.getSystemService(AudioManager::class.java)
        shadowOf(audio).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_HDMI).build(), false)
        assertEquals(listOf("true true", "true false"), judge(plain, wireless))
    }

    @Test
    fun theHighestExternalDisplayIsChosenAtStart() {
        // Both displays exist before launch, so the choice is made at start: the larger id wins
        // and findExternalDisplays lists ids from high to low.
        val first = display("HDMI Screen").displayId
        val second = display("USB monitor").displayId
        device.launch()
        assertEquals(maxOf(first, second), VideokeCastService.instance!!.get()!!.activeDisplayId)
        assertEquals(listOf(maxOf(first, second), minOf(first, second)), device.activity.findExternalDisplays().map { it.displayId })
    }

    @Test
    fun showingOnTheSameDisplayReanchorsWithoutANewEngine() {
        device.launch()
        val id = device.addDisplay("HDMI Screen")
        val svc = VideokeCastService.instance!!.get()!!
        val engine = svc.secondaryEngine
        // The state is sent before showing so the check below shows that re-anchoring hands the
        // last state to the stage engine.
        device.call(SYNC, "transferState", "scene-2")
        device.call(PD, "showPresentation", mapOf("displayId" to id))
        assertSame(engine, svc.secondaryEngine)
        assertEquals("onState scene-2", device.stageMessenger!!.sent().last().let { "${it.method} ${it.arguments}" })
        assertEquals("onPresentationStateChanged {showing=true, displayId=$id, isWired=true}", device.sent(PD).last())
        // A different display replaces the engine and moves activeDisplayId.
        val other = device.addDisplay("HDMI 2")
        device.call(PD, "showPresentation", mapOf("displayId" to other))
        assertNotSame(engine, svc.secondaryEngine)
        assertEquals(other, svc.activeDisplayId)
    }

    @Test
    fun losingTheActiveDisplayTearsTheStageDownButPlaybackKeepsTheService() {
        device.launch()
        // Active playback is what keeps the service alive once the stage is torn down.
        device.call(FX, "setPlaybackActive", mapOf("active" to true))
        val id = device.addDisplay("HDMI Screen")
        val svc = VideokeCastService.instance!!.get()!!
        val engine = svc.secondaryEngine!!
        device.removeDisplay(id)
        // Teardown destroys the engine, clears presentation and engine, and sets activeDisplayId
        // to -1.
        assertEquals(listOf(true, null, null, -1), listOf(engine.isDestroyed, svc.presentation, svc.secondaryEngine, svc.activeDisplayId))
        assertEquals(listOf("onPresentationStateChanged {showing=false, displayId=$id, isWired=false}", "onDisplayDisconnected null"), device.sent(PD).takeLast(2))
        assertSame(svc, device.service!!.get())
        // A plainly named display is not external, so removing it only reports onDisplayRemoved
        // and never starts a stage.
        val other = device.addDisplay("Built-in screen")
        device.removeDisplay(other)
        assertEquals("onDisplayRemoved {displayId=$other}", device.sent(PD).last())
        assertNull(StageActivity.instance)
    }
}
