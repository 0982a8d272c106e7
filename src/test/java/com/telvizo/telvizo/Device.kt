/*
 * Drives the app under Robolectric as the Android system would, so tests can launch MainActivity,
 * add and remove displays, pause, resume and finish, and make channel calls as Dart does. Every
 * public action ends in pump, which idles the main looper and then turns each service or activity
 * start, stop or finish the app asked for into controller steps, repeating until a pass finds
 * nothing new. The controllers for the main activity, the one VideokeCastService and any
 * StageActivity live here. launch must run before any member that reads activity or messenger.
 */
package com.telvizo.telvizo

import android.app.Activity
import android.content.Intent
import android.hardware.display.DisplayManager
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.util.ReflectionHelpers

/**
 * Plays the system's part under Robolectric: starts MainActivity from the manifest's launcher entry,
 * creates and starts each service and activity the app starts, ends a service that stopped itself
 * and an activity that finished, and lets the Dart side call the app's channels.
 */
class Device {
    val app = RuntimeEnvironment.getApplication()
    /**
     * Set by launch; activity, messenger, pause and resume throw
     * UninitializedPropertyAccessException before that.
     */
    lateinit var main: ActivityController<MainActivity>
    /**
     * Lets pause and resume do nothing when repeated, and keeps pump from finishing the main
     * activity twice.
     */
    private var mainResumed = false
    /**
     * StageActivity controllers; pump destroys and drops each one once it is finishing.
     */
    private val activities = ArrayList<ActivityController<out Activity>>()
    var service: ServiceController<VideokeCastService>? = null
        private set
    /**
     * Gives each startCommand a new start id: 1, 2, 3 and so on.
     */
    private var startId = 0

    init {
        // The app keeps its cast state in statics, which outlive one test in Robolectric's sandbox.
        VideokeCastService.instance = null
        VideokeCastService.castActive = false
        VideokeCastService.playbackActive = false
        VideokeCastService.isActivityPaused = false
        VideokeCastService.lastStateValue = null
        VideokeCastService.lastStateMap.clear()
        StageActivity.instance = null
        // sentToDart is shared by every messenger, so allSent and sent see only what this Device's
        // app sends.
        BinaryMessenger.sentToDart.clear()
    }

    /** Intents of activities outside this app that the app started (settings pages, installers). */
    val otherActivities = ArrayList<Intent>()

    val activity: MainActivity get() = main.get()
    val messenger: BinaryMessenger get() = activity.flutterEngine!!.dartExecutor.binaryMessenger
    /**
     * Null when there is no service instance, its reference is cleared or it has no secondary
     * engine; stage() then throws.
     */
    val stageMessenger: BinaryMessenger? get() = VideokeCastService.instance?.get()?.secondaryEngine?.dartExecutor?.binaryMessenger

    /** Starts the app as a launcher does: the manifest's MAIN/LAUNCHER activity. */
    fun launch(): MainActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<MainActivity>
        // Only create runs here, so the context type below is in place before start and resume.
        main = Robolectric.buildActivity(type, intent).create()
        // As on a device, an activity's context is tied to its display.
        val contextType = ReflectionHelpers.getStaticField<Int>(activity.baseContext.javaClass, "CONTEXT_TYPE_ACTIVITY")
        ReflectionHelpers.setField(activity.baseContext, "mContextType", contextType)
        main.start().postCreate(null).resume().visible()
        mainResumed = true
        // Lets the service and any activity started during create or resume come up before launch
        // returns.
        pump()
        return activity
    }

    /** Runs the main looper and the system's answers until nothing new happens. */
    fun pump() {
        val looper = shadowOf(Looper.getMainLooper())
        val shadowApp = shadowOf(app)
        var busy = true
        // Handling one event can cause another (starting the service may post work or start an
        // activity), so a full quiet pass is needed to stop.
        while (busy) {
            busy = false
            looper.idle()
            shadowApp.nextStartedService?.let { startService(it); busy = true }
            // Any stopService call ends the one service, whatever its intent named.
            shadowApp.nextStoppedService?.let { endService(); busy = true }
            service?.let { if (shadowOf(it.get()).isStoppedBySelf) { endService(); busy = true } }
            shadowApp.nextStartedActivity?.let { startActivity(it); busy = true }
            // toList copies the list so finished controllers can be removed while iterating.
            for (controller in activities.toList()) {
                if (controller.get().isFinishing) { controller.pause().stop().destroy(); activities.remove(controller); busy = true }
            }
            // pause() clears mainResumed before its own nested pump, so this branch runs once;
            // main is destroyed only after pause and stop.
            if (mainResumed && activity.isFinishing) { pause(); main.destroy(); busy = true }
        }
    }

    private fun startService(intent: Intent) {
        // Starts of other services are consumed and ignored.
        if (intent.component?.className != VideokeCastService::class.java.name) return
        // A second start reuses the live controller, so onStartCommand runs again without a new
        // onCreate.
        val controller = service ?: Robolectric.buildService(VideokeCastService::class.java, intent).create().also { service = it }
        controller.withIntent(intent).startCommand(0, ++startId)
    }

    private fun endService() {
        service?.destroy()
        service = null
    }

    private fun startActivity(intent: Intent) {
        // StageActivity gets the full setup lifecycle; any other intent is only recorded.
        if (intent.component?.className == StageActivity::class.java.name) {
            activities.add(Robolectric.buildActivity(StageActivity::class.java, intent).setup())
        } else {
            otherActivities.add(intent)
        }
    }

    /** Dart calls a channel of the app's engine; the main looper runs until the reply comes. */
    fun call(channel: String, method: String, arguments: Any? = null) = await(messenger.dartCall(channel, method, arguments))

    /** Dart calls a channel of the /stage engine. */
    fun stage(channel: String, method: String, arguments: Any? = null) = await(stageMessenger!!.dartCall(channel, method, arguments))

    private fun await(reply: BinaryMessenger.Reply): BinaryMessenger.Reply {
        // A wall-clock limit: a reply that never comes ends the wait after about 10 s with done
        // still false, and the caller gets the unfinished Reply.
        val deadline = System.currentTimeMillis() + 10_000
        pump()
        while (!reply.done && System.currentTimeMillis() < deadline) {
            // Sleeping between pumps gives work off the main looper time to post its answer.
            Thread.sleep(5)
            pump()
        }
        return reply
    }

    fun addDisplay(name: String, flags: Int = 0): Int {
        // Every display gets the same size qualifiers; only its name and flags differ.
        val id = ShadowDisplayManager.addDisplay("w1920dp-h1080dp", name)
        if (flags != 0) {
            val display = app.getSystemService(DisplayManager::class.java)!!.getDisplay(id)
            // Flags are set on the display's shadow after it exists, since addDisplay takes only
            // qualifiers and a name.
            Shadow.extract<ShadowDisplay>(display).setFlags(flags)
        }
        pump()
        return id
    }

    fun removeDisplay(id: Int) {
        ShadowDisplayManager.removeDisplay(id)
        pump()
    }

    fun pause() {
        if (!mainResumed) return
        main.pause().stop()
        mainResumed = false
        pump()
    }

    fun resume() {
        if (mainResumed) return
        // restart before resume because pause() left the activity stopped.
        main.restart().resume()
        mainResumed = true
        pump()
    }

    fun finish() {
        // finish only marks the activity finishing; pump's check then pauses and destroys it.
        activity.finish()
        pump()
    }

    /** Lets the clock run. */
    fun advance(ms: Long) {
        // Moves the main looper's clock forward, running tasks due in that span; pump then handles
        // any starts they caused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        pump()
    }

    /** The messages native code sent to Dart on the app's engine, as "method arguments". */
    fun sent(channel: String): List<String> = messenger.sent().filter { it.channel == channel }.map { "${it.method} ${it.arguments}" }

    /** Every message native code sent to Dart, on any engine. */
    fun allSent(): List<BinaryMessenger.Message> = synchronized(BinaryMessenger.sentToDart) { ArrayList(BinaryMessenger.sentToDart) }
}
