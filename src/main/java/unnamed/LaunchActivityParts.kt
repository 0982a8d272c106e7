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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch

// The short-named pieces LaunchActivityContinuation runs on, thin over kotlinx-coroutines-core.

/** A coroutine scope; c() is its context. */
typealias wc = CoroutineScope

fun wc.c(): CoroutineContext = coroutineContext

/** A coroutine context. */
typealias oc = CoroutineContext

/** A channel's overflow policy. */
typealias i7 = BufferOverflow

/** How a coroutine starts. */
typealias yc = CoroutineStart

/** The context the launcher builds intents in. */
typealias rc = CoroutineContext

/** A channel flow: block runs in a producer whose channel has capacity h and overflow j, in context i. */
class qk0(
    val block: suspend ProducerScope<Any?>.() -> Unit,
    val i: CoroutineContext,
    val h: Int,
    val j: BufferOverflow
)

/** The producer's block: runs the flow's block. */
class y7(private val flow: qk0, completion: Any?) : suspend (ProducerScope<Any?>) -> Unit {
    override suspend fun invoke(producer: ProducerScope<Any?>) = flow.block(producer)
}

/** Channel capacities: b is the default buffered one. */
object o8 {
    const val b = Channel.BUFFERED
}

fun k7(capacity: Int): Channel<Any?> = Channel(capacity)

fun ub(capacity: Int, overflow: BufferOverflow): Channel<Any?> = Channel(capacity, overflow)

object ue {
    fun k(message: String): Nothing = throw IllegalArgumentException(message)
}

/** The default dispatcher. */
object ui {
    val a: CoroutineContext = Dispatchers.Default
}

object ge {
    /** The producer's context: the scope's context with the flow's added. */
    fun p(scopeContext: CoroutineContext, added: CoroutineContext, isNewCoroutine: Boolean): CoroutineContext = scopeContext + added

    /** Emits every element the channel receives; consume cancels the channel when done. */
    suspend fun m(collector: on, channel: ReceiveChannel<Any?>, consume: Boolean) {
        if (consume) channel.consumeEach { collector.g(it) } else for (element in channel) collector.g(element)
    }
}

/** A producer: a channel with the coroutine that sends into it, closed when that coroutine ends. */
class l80(
    override val coroutineContext: CoroutineContext,
    private val target: Channel<Any?>
) : ProducerScope<Any?>, Channel<Any?> by target {
    override val channel: SendChannel<Any?> get() = this

    fun P(start: CoroutineStart, receiver: l80, block: suspend (ProducerScope<Any?>) -> Unit) {
        CoroutineScope(coroutineContext).launch(start = start) {
            try {
                block(receiver)
                receiver.close()
            } catch (t: Throwable) {
                receiver.close(t)
            }
        }
    }
}

/** Starts activities from a context; k is the coroutine context intents are built in. */
class rj(val context: Context, val k: CoroutineContext) {
    companion object {
        fun a(launcher: rj, intent: Intent) {
            if (launcher.context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            launcher.context.startActivity(intent)
        }
    }
}

/**
 * Builds an Intent from a map: "action", "data" (a Uri), "package" with "className", "flags" and
 * "extras" (String, Int, Long, Boolean or Double values).
 */
class sm(private val launcher: rj, private val map: Map<*, *>, completion: Any?, arity: Int) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        val intent = Intent()
        (map["action"] as? String)?.let { intent.action = it }
        (map["data"] as? String)?.let { intent.data = Uri.parse(it) }
        val className = map["className"] as? String
        if (className != null) intent.setClassName(map["package"] as? String ?: launcher.context.packageName, className)
        else (map["package"] as? String)?.let { intent.setPackage(it) }
        (map["flags"] as? Int)?.let { intent.addFlags(it) }
        (map["extras"] as? Map<*, *>)?.forEach { (key, value) ->
            val name = key as String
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

/** Told the outcome of a launch. */
fun interface bs {
    fun a(result: Result<Unit>)
}

/** Runs each command at once on the calling thread. */
class zh(private val mode: Int) : Executor {
    override fun execute(command: Runnable) = command.run()
}

/** A window-layout listener that sends each layout into the producer. */
class sn(private val mode: Int, private val producer: l80) : Consumer<Rect> {
    override fun accept(bounds: Rect) {
        producer.trySend(bounds)
    }
}

/**
 * The window-layout backend: a registered listener gets the activity's current window bounds now
 * and on each configuration change, until it is removed.
 */
class so0 {
    private val registered = HashMap<Consumer<Rect>, Pair<Activity, ComponentCallbacks>>()

    fun a(activity: Activity, executor: Executor, listener: Consumer<Rect>) {
        val callbacks = object : ComponentCallbacks {
            override fun onConfigurationChanged(newConfig: Configuration) {
                executor.execute { listener.accept(bounds(activity)) }
            }

            @Deprecated("Deprecated in Java")
            override fun onLowMemory() {}
        }
        synchronized(registered) { registered[listener] = activity to callbacks }
        activity.registerComponentCallbacks(callbacks)
        executor.execute { listener.accept(bounds(activity)) }
    }

    fun b(listener: Consumer<Rect>) {
        val entry = synchronized(registered) { registered.remove(listener) } ?: return
        entry.first.unregisterComponentCallbacks(entry.second)
    }

    private fun bounds(activity: Activity): Rect =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) activity.windowManager.currentWindowMetrics.bounds
        else Rect().also { @Suppress("DEPRECATION") activity.windowManager.defaultDisplay.getRectSize(it) }
}

/** Tracks an activity's window layout through its backend g. */
class ag0(val g: so0)

/** The close block of a window-layout flow: removes its listener. */
class yo0(private val tracker: ag0, private val listener: Consumer<Rect>) : () -> Unit {
    override fun invoke() = tracker.g.b(listener)
}
