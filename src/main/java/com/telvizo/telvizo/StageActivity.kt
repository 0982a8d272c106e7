/*
 * Runs on an external display as a fullscreen activity that shows the secondary Flutter engine's
 * stage view through a texture-backed FlutterView. onCreate works out the target display ID, sets
 * the lock-screen, screen-on and keep-screen-on window flags, and builds the view. It then hands
 * the view to the running VideokeCastService, which ends up with exactly one attached stage view,
 * the active display and the cast flags. onDestroy undoes that service state only when the service
 * still points at this activity's view and display. The static weak `instance` lets other code ask
 * whether a stage is alive, and the pause, stop and resume callbacks are forwarded to the service.
 */
package com.telvizo.telvizo

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout

import io.flutter.embedding.android.FlutterTextureView
import io.flutter.embedding.android.FlutterView

import java.lang.ref.WeakReference

import unnamed.DisplayClassifier
import unnamed.LockScreenCompat

/**
 * Hosts the secondary Flutter engine's `/stage` UI on an external display.
 */
class StageActivity : Activity() {

    /**
     * `instance` is a weak reference, so this static field does not keep a destroyed activity in
     * memory.
     */
    companion object {
        private const val TAG = "Lyricbox"
        const val EXTRA_DISPLAY_ID = "display_id"

        @Volatile
        var instance: WeakReference<StageActivity>? = null

        /** True while the stage activity is alive: neither finishing nor destroyed. */
        fun isStageActive(): Boolean = instance?.get()?.let { !it.isFinishing && !it.isDestroyed } ?: false
    }

    /**
     * Kept so that onDestroy detaches the same view it attached and can compare it with the
     * service's stageActivityFlutterView.
     */
    private var flutterView: FlutterView? = null

    /** The display ID this activity is currently rendering on. */
    var targetDisplayId: Int = -1
        /**
         * -1 means unknown; the value is assigned only in onCreate.
         */
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If attaching fails later, finish() makes isFinishing true, so isStageActive reports
        // false even though `instance` still points here.
        instance = WeakReference(this)

        // An intent without the extra yields -1. The ID then comes from this activity's own
        // display on R and later, or from the default display before R, and stays -1 if neither is
        // available.
        targetDisplayId = intent?.getIntExtra(EXTRA_DISPLAY_ID, -1) ?: -1
        if (targetDisplayId == -1) {
            // Fallback: get the display we're running on right now.
            targetDisplayId =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) this.display?.displayId
                    ?: -1
                else @Suppress("DEPRECATION") windowManager?.defaultDisplay?.displayId
                    ?: -1
        }

        // Show over the lock screen and turn the screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            LockScreenCompat.showWhenLocked(this)
            LockScreenCompat.turnScreenOn(this)
        } else {
            @Suppress("DEPRECATION")
            window?.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // Keep-screen-on is added on every API level, outside the version branch above.
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val pageFrame = FrameLayout(this)
        val pageLp = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        setContentView(pageFrame, pageLp)

        DisplayClassifier.enterFullscreen(window)
        // The fullscreen call runs now and once more when the decor view runs the posted task,
        // after onCreate has returned.
        window?.decorView?.post { DisplayClassifier.enterFullscreen(window) }

        val textureView = FlutterTextureView(this)
        val view = FlutterView(this, textureView)
        flutterView = view

        val viewLp = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        pageFrame.addView(view, viewLp)

        // Copied into a local val so the rest of onCreate uses one fixed ID.
        val targetId = targetDisplayId
        val svc = VideokeCastService.instance?.get()
        // Without a live service there is no engine to attach, so the activity finishes before
        // touching any service state.
        if (svc == null) {
            Log.w(TAG, "StageActivity failed to attach secondary /stage engine; finishing")
            finish()
            return
        }

        try {
            // Cleared before anything can throw; the catch clears it as well, so the flag ends
            // false on both paths.
            svc.stageActivityLaunching = false

            val engine = svc.ensureSecondaryEngine(this)

            val oldView = svc.stageActivityFlutterView
            // Only one stage view stays attached: the previous activity's view is detached first.
            // When that older activity is destroyed, its view no longer matches the service field,
            // so it leaves the service state alone.
            oldView?.detachFromFlutterEngine()

            view.attachToFlutterEngine(engine)
            svc.stageActivityFlutterView = view

            // activeDisplay is replaced only when the lookup finds the display. Otherwise isWired
            // comes from the previous activeDisplay, or is false if there is none.
            val display = svc.findExternalDisplay(targetId)
            if (display != null) {
                svc.activeDisplay = display
            }
            val isWired = (display ?: svc.activeDisplay)?.let { svc.isWiredDisplay(it) } ?: false

            // Set to targetId even when the display lookup returned null.
            svc.activeDisplayId = targetId
            VideokeCastService.castActive = true

            engine.lifecycleChannel.appIsResumed()
            VideokeCastService.latestState()?.let { svc.forwardState(it) }

            svc.notifyPresentationState(true, targetId, isWired)

            Log.d(TAG, "StageActivity attached /stage on display $targetId (isWired=$isWired)")
        } catch (t: Throwable) {
            svc.stageActivityLaunching = false
            Log.w(TAG, "attachStageActivity failed: ${t.message}")
            Log.w(TAG, "StageActivity failed to attach secondary /stage engine; finishing")
            finish()
        }
    }

    /** Detaches this view from the engine without destroying the engine. */
    override fun onDestroy() {
        // Captured before the field is cleared, for the ownership check against the service below.
        val ownView = flutterView
        // Detach failures are ignored, so service cleanup and super.onDestroy still run.
        runCatching { 
            flutterView?.detachFromFlutterEngine() 
        }
        flutterView = null
        // Cleared only if it still refers to this activity, so a newer stage created before this
        // onDestroy keeps its reference.
        if (instance?.get() === this) instance = null
        
        val finishedId = targetDisplayId
        // isFinishing is false when the system destroys the activity without finish(), and in that
        // case cast state is kept.
        val wasFinishing = isFinishing

        val svc = VideokeCastService.instance?.get()
        if (svc != null) { 
            // A newer stage may have attached its own view already; its view and launch stay.
            if (svc.stageActivityFlutterView === ownView) {
                svc.stageActivityLaunching = false
                svc.stageActivityFlutterView = null
            }

            // Only report the stage as gone when the activity is really finishing
            // and no presentation has taken over this display.
            if (wasFinishing && svc.activeDisplayId == finishedId && svc.presentation == null) {
                // Example: a stage on display 2 finishes, activeDisplayId is 2 and there is no
                // presentation, so the cast is turned off, the IDs are reset to -1, false is
                // reported for display 2 and the service may stop. If a newer stage had already
                // set activeDisplayId to 3, nothing here runs.
                VideokeCastService.castActive = false
                svc.activeDisplay = null
                svc.activeDisplayId = -1
                svc.notifyPresentationState(false, finishedId)
                svc.stopIfIdle()
            }
        }
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Called from both onPause and onStop, so it runs twice when the activity goes from
        // resumed to stopped.
        VideokeCastService.onStageBackgrounded()
    }

    override fun onResume() {
        super.onResume()
        scheduleImmersiveReapply()

        VideokeCastService.onStageResumed(this, targetDisplayId)
    }
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            scheduleImmersiveReapply()
        }
    }

    override fun onStop() {
        super.onStop()
        VideokeCastService.onStageBackgrounded()
    }

    /** Applies immersive mode now and again after short delays while the activity is alive. */
    fun scheduleImmersiveReapply() {
        DisplayClassifier.enterFullscreen(window)
        // The call is repeated after 250 ms and 600 ms, and each delayed run is skipped once the
        // activity is finishing or destroyed.
        window?.decorView?.postDelayed({
            if (!isFinishing && !isDestroyed) {
                DisplayClassifier.enterFullscreen(window)
            }
        }, 250L)
        window?.decorView?.postDelayed({
            if (!isFinishing && !isDestroyed) {
                DisplayClassifier.enterFullscreen(window)
            }
        }, 600L)
    }
}
