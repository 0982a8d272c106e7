/*
 * Provides coroutine and platform pieces. These are a channel-flow description and the producer
 * coroutine that runs its block into a channel, an Intent built from a map with a launcher that
 * starts it, and a backend that pushes an activity's window bounds to listeners. start() runs the
 * producer's block, the block sends into the channel, and the channel closes when the block
 * returns or throws; awaitClose keeps the block suspended until then. The backend maps each
 * listener to its activity and callbacks so unregistering can find what to detach.
 */
package unnamed

import android.app.Activity
import android.content.ComponentCallbacks
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import java.util.concurrent.Executor
import java.util.function.Consumer
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

// The pieces LaunchActivityContinuation runs on, thin over kotlinx-coroutines-core.

/** A channel flow: block runs in a producer whose channel has this capacity and overflow, in context. */
class ChannelFlow(
    val block: suspend ProducerScope<Any?>.() -> Unit,
    val context: CoroutineContext,
    val capacity: Int,
    val onBufferOverflow: BufferOverflow
)

/** The producer's block: runs the flow's block. */
class ChannelFlowBlock(private val flow: ChannelFlow) : suspend (ProducerScope<Any?>) -> Unit {
    /**
     * Calls the stored block with the given producer as its receiver.
     */
    override suspend fun invoke(producer: ProducerScope<Any?>) = flow.block(producer)
}

/** A producer: a channel with the coroutine that sends into it, closed when that coroutine ends. */
class ProducerCoroutine(
    override val coroutineContext: CoroutineContext,
    private val target: Channel<Any?>
) : ProducerScope<Any?>, Channel<Any?> by target {
    /**
     * The producer is its own send side, since every Channel call is delegated to target.
     */
    override val channel: SendChannel<Any?> get() = this

    fun start(start: CoroutineStart, receiver: ProducerCoroutine, block: suspend (ProducerScope<Any?>) -> Unit) {
        // The launched job becomes a child of any Job in coroutineContext; start decides whether
        // the block runs at once, lazily or undispatched.
        CoroutineScope(coroutineContext).launch(start = start) {
            try {
                block(receiver)
                // A normal return closes the channel so receivers can finish. Any Throwable,
                // cancellation included, closes it with that cause instead.
                receiver.close()
            } catch (t: Throwable) {
                receiver.close(t)
            }
        }
    }

    /** Suspends until the channel closes, then runs block. */
    suspend fun awaitClose(block: () -> Unit) {
        try {
            // If the channel is already closed, the handler runs at once. A channel accepts only
            // one invokeOnClose handler, so awaitClose can be used once per producer.
            suspendCancellableCoroutine<Unit> { cont -> invokeOnClose { cont.resume(Unit) } }
        } finally {
            // finally makes block run on cancellation as well as on close.
            block()
        }
    }
}

/** Starts activities from a context; coroutineContext is the one intents are built in. */
class IntentLauncher(val context: Context, val coroutineContext: CoroutineContext) {
    companion object {
        fun launch(launcher: IntentLauncher, intent: Intent) {
            // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK; the
            // flag is added to the caller's own Intent object.
            if (launcher.context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            launcher.context.startActivity(intent)
        }
    }
}

/**
 * Builds an Intent from a map: "action", "data" (a Uri), "package" with "className", "flags" and
 * "extras" (String, Int, Long, Boolean or Double values).
 */
class IntentBuilder(private val launcher: IntentLauncher, private val map: Map<*, *>) : suspend (CoroutineScope) -> Any? {
    /**
     * The scope argument is unused; the result is the built Intent, typed Any? to fit the suspend
     * function type.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? {
        val intent = Intent()
        (map["action"] as? String)?.let { intent.action = it }
        (map["data"] as? String)?.let { intent.data = Uri.parse(it) }
        // With a className, the Intent targets an explicit component, and the package defaults to
        // this app's: {"className": "a.B"} targets a.B inside this app. Without a className,
        // "package" only limits which app may resolve it.
        val className = map["className"] as? String
        if (className != null) intent.setClassName(map["package"] as? String ?: launcher.context.packageName, className)
        else (map["package"] as? String)?.let { intent.setPackage(it) }
        (map["flags"] as? Int)?.let { intent.addFlags(it) }
        (map["extras"] as? Map<*, *>)?.forEach { (key, value) ->
            val name = key as String
            // Entries are typed like flags, which must be an Int. An extras key that is not a
            // String fails the cast with ClassCastException, and values of unlisted types are
            // skipped without error.
            when (value) {
                is String -> intent.putExtra(name, value)
                is Int -> intent.putExtra(name, value)
                is Long -> intent.putExtra(name, value)
                is Boolean -> intent.putExtra(name, value)
                is Double -> intent.putExtra(name, value)
            }
        }
        return intent
    }
}

/**
 * The window-layout backend: a registered listener gets the activity's current window bounds now
 * and on each configuration change, until it is removed.
 */
class WindowBackend {
    /**
     * Keyed by listener so unregistering can find the activity and ComponentCallbacks to detach;
     * every access locks the map itself.
     */
    private val registered = HashMap<Consumer<Rect>, Pair<Activity, ComponentCallbacks>>()

    fun registerLayoutChangeCallback(activity: Activity, executor: Executor, listener: Consumer<Rect>) {
        val callbacks = object : ComponentCallbacks {
            override fun onConfigurationChanged(newConfig: Configuration) {
                executor.execute { listener.accept(bounds(activity)) }
            }

            @Deprecated("Deprecated in Java")
            override fun onLowMemory() {}
        }
        // The map entry is stored before the callbacks are attached and before the first bounds
        // are sent.
        synchronized(registered) { registered[listener] = activity to callbacks }
        activity.registerComponentCallbacks(callbacks)
        // A new listener gets the current bounds right away, through the executor, rather than
        // waiting for the first configuration change.
        executor.execute { listener.accept(bounds(activity)) }
    }

    fun unregisterLayoutChangeCallback(listener: Consumer<Rect>) {
        // A listener that is unknown or already removed is ignored.
        val entry = synchronized(registered) { registered.remove(listener) } ?: return
        entry.first.unregisterComponentCallbacks(entry.second)
    }

    private fun bounds(activity: Activity): Rect =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) activity.windowManager.currentWindowMetrics.bounds
        else Rect().also { @Suppress("DEPRECATION") activity.windowManager.defaultDisplay.getRectSize(it) }
}

/** Tracks an activity's window layout through its windowBackend. */
class WindowInfoTracker(val windowBackend: WindowBackend)
