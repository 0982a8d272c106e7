package unnamed

import android.app.Activity
import android.content.Intent

import java.util.concurrent.CancellationException

class LaunchActivityContinuation(
    private val mode: Int,
    private var value: Any?,
    private val target: Any?,
    private val extra: Any?
) {
    /**
     * Any mode other than 0 or 1 runs runMode2.
     */
    suspend fun run() = when (mode) {
        0 -> runMode0()
        1 -> runMode1()
        else -> runMode2()
    }

    private suspend fun runMode0() {
        val scope = value as wc
        val collector = target as on
        val flow = extra as qk0
        val context = flow.i as oc
        // A capacity of -3 is handled the same as -2.
        val capacity = flow.h.let { if (it == -3) -2 else it }
        val overflow = flow.j as i7

        val block = y7(flow, null)
        val suspendOverflow = i7.SUSPEND
        // A non-SUSPEND overflow always uses ub, with capacity 1 when capacity is -2 or 0.
        val channel = when (capacity) {
            -2 -> if (overflow == suspendOverflow) k7(o8.b) else ub(1, overflow)
            -1 -> {
                // Capacity -1 requires SUSPEND overflow; otherwise ue.k is called and no producer
                // starts.
                if (overflow != suspendOverflow) {
                    ue.k("CONFLATED capacity cannot be used with non-default onBufferOverflow")
                    return
                }
                ub(1, i7.DROP_OLDEST)
            }
            0 -> if (overflow == suspendOverflow) k7(0) else ub(1, overflow)
            Int.MAX_VALUE -> k7(Int.MAX_VALUE)
            else -> if (overflow == suspendOverflow) k7(capacity) else ub(capacity, overflow)
        }

        val newContext = ge.p(scope.c(), context, true)
        val defaultDispatcher = ui.a
        val producerContext =
            if (newContext !== defaultDispatcher && newContext.f(s1.i) == null) newContext.e(defaultDispatcher) else newContext
        val producer = l80(producerContext, channel)

        producer.P(yc.ATOMIC, producer, block)
        ge.m(collector, producer, true)
    }

    private suspend fun runMode1() {
        val handler = value as rj
        val callback = target as bs
        val map = extra as Map<*, *>

        try {
            val context = handler.k as rc
            val intent = gq0.K(context, sm(handler, map, null, 1)) as Intent
            rj.a(handler, intent)
            callback.a(Result.success(Unit))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            callback.a(Result.failure(e))
        }
    }

    private suspend fun runMode2() {
        val tracker = target as ag0
        val activity = extra as Activity
        val producer = value as l80

        val listener = sn(1, producer)
        val backend = tracker.g as so0
        backend.a(activity, zh(1), listener)

        val onClose = yo0(tracker, listener)
        il0.c(producer, onClose)
    }
}
