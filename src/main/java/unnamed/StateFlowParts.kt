/*
 * Holds the marker objects and the per-collector slot a state flow uses to park and wake
 * collectors. A slot's AtomicReference moves between null, NONE, PENDING and a suspended
 * continuation. awaitPending parks the collector only when it can swap NONE for its own
 * continuation.
 */
package unnamed

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/** Markers of StateFlowImpl: a slot that is idle (NONE) or has an update pending (PENDING), and the stored null state (NULL). */
object StateFlowSymbols {
    /**
     * These are plain Object instances compared by identity, so no real state value can ever equal
     * one.
     */
    @JvmField val NONE: Any = Any()
    @JvmField val PENDING: Any = Any()
    @JvmField val NULL: Any = Any()
}

/**
 * A collector's slot: state is null when free, NONE when idle, PENDING when an update is pending,
 * or the continuation of the collector waiting in awaitPending().
 */
class StateFlowSlot {
    @JvmField val state = AtomicReference<Any?>(null)

    /** Waits until an update is pending; returns at once when one is. */
    suspend fun awaitPending() {
        // If the slot is PENDING, null or already holds a continuation, the compare-and-set fails
        // and the call returns without suspending; otherwise the coroutine stays suspended until
        // its stored continuation is resumed or cancelled.
        suspendCancellableCoroutine<Unit> { cont ->
            if (!state.compareAndSet(StateFlowSymbols.NONE, cont)) cont.resume(Unit)
        }
    }
}
