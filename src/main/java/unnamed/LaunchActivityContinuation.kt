/*
 * Chooses one of three suspend bodies by `mode`, casting the untyped value, target and extra
 * fields to the types that mode needs. A caller that passes other types gets a ClassCastException.
 * Mode 0 starts a producer coroutine that runs a ChannelFlow's block into a channel sized from the
 * flow's capacity and overflow, and emits the producer's output to a collector. Mode 1 builds an
 * Intent in the launcher's coroutine context, launches it, and reports the result to a
 * continuation. Mode 2 forwards layout-change Rects from an activity into a producer and
 * unregisters the listener when the producer closes.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.graphics.Rect

import java.util.concurrent.CancellationException
import java.util.function.Consumer
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.withContext

class LaunchActivityContinuation(
    private val mode: Int,
    private var value: Any?,
    private val target: Any?,
    private val extra: Any?
) {
    /**
     * Any mode other than 0 or 1, for example 5, runs mode 2.
     */
    suspend fun run() = when (mode) {
        0 -> runMode0()
        1 -> runMode1()
        else -> runMode2()
    }

    private suspend fun runMode0() {
        val scope = value as CoroutineScope
        @Suppress("UNCHECKED_CAST") val collector = target as FlowCollector<Any?>
        val flow = extra as ChannelFlow
        val context = flow.context
        // A capacity of -3 is handled the same as BUFFERED.
        val capacity = flow.capacity.let { if (it == -3) Channel.BUFFERED else it }
        val overflow = flow.onBufferOverflow

        val block = ChannelFlowBlock(flow)
        // A non-SUSPEND overflow always uses Channel(capacity, overflow), with capacity 1 when
        // capacity is BUFFERED or RENDEZVOUS.
        val channel: Channel<Any?> = when (capacity) {
            // Example: BUFFERED with DROP_LATEST becomes Channel(1, DROP_LATEST).
            Channel.BUFFERED -> if (overflow == BufferOverflow.SUSPEND) Channel(Channel.BUFFERED) else Channel(1, overflow)
            Channel.CONFLATED -> {
                // CONFLATED requires SUSPEND overflow; otherwise this throws and no producer
                // starts.
                if (overflow != BufferOverflow.SUSPEND) {
                    throw IllegalArgumentException("CONFLATED capacity cannot be used with non-default onBufferOverflow")
                }
                // With SUSPEND, CONFLATED becomes a one-element channel that drops the oldest
                // element.
                Channel(1, BufferOverflow.DROP_OLDEST)
            }
            Channel.RENDEZVOUS -> if (overflow == BufferOverflow.SUSPEND) Channel(Channel.RENDEZVOUS) else Channel(1, overflow)
            // UNLIMITED ignores the overflow setting.
            Channel.UNLIMITED -> Channel(Channel.UNLIMITED)
            else -> if (overflow == BufferOverflow.SUSPEND) Channel(capacity) else Channel(capacity, overflow)
        }

        val newContext = scope.coroutineContext + context
        // Keys in the flow's context override the scope's. Dispatchers.Default is added only when
        // the combined context has no interceptor, so a dispatcher from either side stays in
        // charge.
        val producerContext =
            if (newContext !== Dispatchers.Default && newContext[ContinuationInterceptor] == null) newContext + Dispatchers.Default else newContext
        val producer = ProducerCoroutine(producerContext, channel)

        // ATOMIC means the block begins running even if cancellation arrives before it starts.
        producer.start(CoroutineStart.ATOMIC, producer, block)
        collector.emitAll(producer)
    }

    private suspend fun runMode1() {
        val handler = value as IntentLauncher
        @Suppress("UNCHECKED_CAST") val callback = target as Continuation<Unit>
        val map = extra as Map<*, *>

        try {
            val context = handler.coroutineContext
            // If the builder returns something other than an Intent, the cast throws, and the
            // catch below reports that as a failure.
            val intent = withContext(context, IntentBuilder(handler, map)) as Intent
            IntentLauncher.launch(handler, intent)
            callback.resumeWith(Result.success(Unit))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Every other failure resumes the callback with that error, and run() returns
            // normally.
            callback.resumeWith(Result.failure(e))
        }
    }

    private suspend fun runMode2() {
        val tracker = target as WindowInfoTracker
        val activity = extra as Activity
        val producer = value as ProducerCoroutine

        // trySend does not suspend, so the layout callback never blocks; a failed send is ignored.
        val listener = Consumer<Rect> { producer.trySend(it) }
        val backend = tracker.windowBackend
        // Runnable::run as the executor runs each callback directly on the thread that delivers
        // it.
        backend.registerLayoutChangeCallback(activity, Runnable::run, listener)

        // The listener instance removed here is the same one registered above.
        val onClose = { tracker.windowBackend.unregisterLayoutChangeCallback(listener) }
        // Suspends until the producer closes, then runs onClose.
        producer.awaitClose(onClose)
    }
}
