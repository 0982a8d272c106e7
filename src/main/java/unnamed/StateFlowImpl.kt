package unnamed

import kotlin.coroutines.coroutineContext

class StateFlowImpl(
    initialState: Any
) : nn, on {
    @Volatile
    private var _state: Any = initialState
    private var nextSlot = 0 // index where the search for a free slot starts
    private var slots: Array<ph0?>? = null // collector slots, reused once freed
    /**
     * Each update arriving during delivery adds 2, keeping it odd. Example: 4 becomes 5, a second
     * update makes 7, the deliverer sees 7 instead of 5, loops, then sets 8.
     */
    private var version = 0 // odd while updates are being delivered
    private var slotCount = 0

    override suspend fun a(collector: on): Nothing {
        val slot = allocateSlot()
        try {
            val job = coroutineContext.f(s1.m) as aw?
            var oldState: Any? = null
            while (true) {
                val newState = _state
                if (job != null && !job.a()) throw job.h()
                // Equal consecutive states are emitted only once
                if (oldState == null || oldState != newState) {
                    // updateState stores null as il0.d; it is turned back into null here.
                    collector.g(if (newState === il0.d) null else newState)
                    oldState = newState
                }
                // Suspend until the next update unless one is already pending
                if (slot.a.getAndSet(gq0.j) === gq0.k) continue
                slot.a()
            }
        } finally {
            freeSlot(slot)
        }
    }

    private fun allocateSlot(): ph0 = synchronized(this) {
        val current = slots
        val curSlots: Array<ph0?> = when {
            // Starts with 2 slots and doubles when all are in use: 2, 4, 8.
            current == null -> arrayOfNulls<ph0>(2).also { slots = it }
            slotCount >= current.size -> current.copyOf(current.size * 2).also { slots = it }
            else -> current
        }
        var index = nextSlot
        var slot: ph0
        // Take the first slot that is not in use, creating it if needed
        while (true) {
            // Scans from nextSlot and wraps; slotCount is below the array size here, so a free
            // slot is always found.
            var candidate = curSlots[index]
            if (candidate == null) {
                candidate = ph0()
                curSlots[index] = candidate
            }
            index++
            if (index >= curSlots.size) index = 0
            if (candidate.a.get() == null) {
                candidate.a.set(gq0.j)
                slot = candidate
                break
            }
        }
        nextSlot = index
        slotCount++
        slot
    }

    private fun freeSlot(slot: ph0): Unit = synchronized(this) {
        slotCount--
        if (slotCount == 0) nextSlot = 0
        // A null value marks the slot free for allocateSlot.
        slot.a.set(null)
    }

    fun updateState(newValue: Any?) {
        val newState = newValue ?: il0.d
        var curSlots: Array<ph0?>?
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
                    val ref = (slot ?: continue).a
                    while (true) {
                        val state = ref.get() ?: break
                        if (state === gq0.k) break // already pending
                        // An idle gq0.j slot is marked gq0.k so its collector rereads _state; any
                        // other non-null value is a suspended continuation and is resumed.
                        if (state === gq0.j) {
                            if (ref.compareAndSet(state, gq0.k)) break
                        } else if (ref.compareAndSet(state, gq0.j)) {
                            // A collector is suspended on this slot: resume it
                            (state as c8).resumeWith(Result.success(Unit))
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

    override suspend fun g(value: Any?) {
        updateState(value)
    }
}
