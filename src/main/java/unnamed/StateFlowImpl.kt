package unnamed

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import unnamed.StateFlowSymbols.NONE
import unnamed.StateFlowSymbols.NULL
import unnamed.StateFlowSymbols.PENDING

class StateFlowImpl(
    initialState: Any
) : Flow<Any?>, FlowCollector<Any?> {
    @Volatile
    private var _state: Any = initialState
    private var nextSlot = 0 // index where the search for a free slot starts
    private var slots: Array<StateFlowSlot?>? = null // collector slots, reused once freed
    /**
     * Each update arriving during delivery adds 2, keeping it odd. Example: 4 becomes 5, a second
     * update makes 7, the deliverer sees 7 instead of 5, loops, then sets 8.
     */
    private var version = 0 // odd while updates are being delivered
    private var slotCount = 0

    override suspend fun collect(collector: FlowCollector<Any?>): Nothing {
        val slot = allocateSlot()
        try {
            val job = coroutineContext[Job]
            var oldState: Any? = null
            while (true) {
                val newState = _state
                job?.ensureActive()
                // Equal consecutive states are emitted only once
                if (oldState == null || oldState != newState) {
                    // updateState stores null as NULL; it is turned back into null here.
                    collector.emit(if (newState === NULL) null else newState)
                    oldState = newState
                }
                // Suspend until the next update unless one is already pending
                if (slot.state.getAndSet(NONE) === PENDING) continue
                slot.awaitPending()
            }
        } finally {
            freeSlot(slot)
        }
    }

    private fun allocateSlot(): StateFlowSlot = synchronized(this) {
        val current = slots
        val curSlots: Array<StateFlowSlot?> = when {
            // Starts with 2 slots and doubles when all are in use: 2, 4, 8.
            current == null -> arrayOfNulls<StateFlowSlot>(2).also { slots = it }
            slotCount >= current.size -> current.copyOf(current.size * 2).also { slots = it }
            else -> current
        }
        var index = nextSlot
        var slot: StateFlowSlot
        // Take the first slot that is not in use, creating it if needed
        while (true) {
            // Scans from nextSlot and wraps; slotCount is below the array size here, so a free
            // slot is always found.
            var candidate = curSlots[index]
            if (candidate == null) {
                candidate = StateFlowSlot()
                curSlots[index] = candidate
            }
            index++
            if (index >= curSlots.size) index = 0
            if (candidate.state.get() == null) {
                candidate.state.set(NONE)
                slot = candidate
                break
            }
        }
        nextSlot = index
        slotCount++
        slot
    }

    private fun freeSlot(slot: StateFlowSlot): Unit = synchronized(this) {
        slotCount--
        if (slotCount == 0) nextSlot = 0
        // A null value marks the slot free for allocateSlot.
        slot.state.set(null)
    }

    fun updateState(newValue: Any?) {
        val newState = newValue ?: NULL
        var curSlots: Array<StateFlowSlot?>?
        var curVersion: Int
        synchronized(this) {
            if (_state == newState) return // value is not changing
            _state = newState
            curVersion = version
            if ((curVersion and 1) != 0) { // another caller is delivering and will pick this up
                version = curVersion + 2
                return
            }
            curVersion++
            version = curVersion
            curSlots = slots
        }
        // Wake collectors outside the lock, repeating while new updates arrive
        while (true) {
            val toNotify = curSlots
            if (toNotify != null) {
                for (slot in toNotify) {
                    val ref = (slot ?: continue).state
                    while (true) {
                        val state = ref.get() ?: break
                        if (state === PENDING) break // already pending
                        // An idle NONE slot is marked PENDING so its collector rereads _state; any
                        // other non-null value is a suspended continuation and is resumed.
                        if (state === NONE) {
                            if (ref.compareAndSet(state, PENDING)) break
                        } else if (ref.compareAndSet(state, NONE)) {
                            // A collector is suspended on this slot: resume it
                            @Suppress("UNCHECKED_CAST") (state as CancellableContinuation<Unit>).resumeWith(Result.success(Unit))
                            break
                        }
                    }
                }
            }
            synchronized(this) {
                // Stops only when no update arrived during delivery; otherwise slots is reread,
                // since it may have grown.
                if (version == curVersion) {
                    version = curVersion + 1
                    return
                }
                curVersion = version
                curSlots = slots
            }
        }
    }

    override suspend fun emit(value: Any?) {
        updateState(value)
    }
}
