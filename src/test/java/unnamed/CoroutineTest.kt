/*
 * Exercises StateFlowImpl and LaunchActivityContinuation directly, using Unconfined dispatch or an
 * UNDISPATCHED start so collectors run inside the call that emits and assertions can follow each
 * update without waiting. The state flow tests read the private slots array by reflection to see
 * collector slots grow and be released. The LaunchActivityContinuation tests choose a mode by the
 * first argument: 0 collects a ChannelFlow into a collector, 1 starts an activity built from a map
 * and reports to a continuation, 2 sends window layout Rects to a producer until it closes.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import java.util.Collections
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** StateFlowImpl (L7) and the three modes of LaunchActivityContinuation (L8). */
@RunWith(RobolectricTestRunner::class)
class CoroutineTest {

    /**
     * Records the value before running onValue, so a state set inside onValue appears after the
     * value that caused it.
     */
    private fun collector(seen: MutableList<Any?>, onValue: (Any?) -> Unit = {}) = FlowCollector<Any?> { value ->
        seen.add(value); onValue(value)
    }

    @Test
    fun collectorsSeeTheCurrentStateAndEachNewDistinctOne() = runBlocking {
        val flow = StateFlowImpl("a")
        val seen = Collections.synchronizedList(ArrayList<Any?>())
        // Unconfined runs the collector at once, so each update is delivered before updateState
        // returns.
        val job = launch(Dispatchers.Unconfined) { flow.collect(collector(seen)) }
        flow.updateState("b")
        // The repeated b is not delivered again, null is a valid state, and emit acts like
        // updateState.
        flow.updateState("b")
        flow.updateState(null)
        flow.emit("c")
        assertEquals(listOf("a", "b", null, "c"), seen)
        job.cancelAndJoin()
    }

    @Test
    fun stateFlowSlotsGrowAreFreedAndUpdatesDuringDeliveryAreKept() = runBlocking {
        val flow = StateFlowImpl(0)
        val lists = List(3) { Collections.synchronizedList(ArrayList<Any?>()) }
        // the first collector sets a new state while the update to 1 is being delivered
        val jobs = lists.mapIndexed { i, seen ->
            launch(Dispatchers.Unconfined) { flow.collect(collector(seen) { if (i == 0 && it == 1) flow.updateState(2) }) }
        }
        flow.updateState(1)
        // Collector 0 sees 1 then 2; the others may skip 1, but every collector ends at 2.
        assertEquals(listOf(0, 1, 2), lists[0])
        lists.forEach { assertEquals(2, it.last()) }
        val slots = StateFlowImpl::class.java.getDeclaredField("slots").apply { isAccessible = true }.get(flow) as Array<*>
        assertEquals(4, slots.size)
        jobs[1].cancelAndJoin()
        // Cancelling a collector clears its slot's state to null, leaving the slot free for reuse.
        assertNull((slots[1] as StateFlowSlot).state.get())
        flow.updateState(3)
        assertEquals(3, lists[2].last())
        // The cancelled collector gets nothing after 2.
        assertEquals(2, lists[1].last())
        jobs.forEach { it.cancelAndJoin() }
    }

    private fun collect(capacity: Int, overflow: BufferOverflow): List<Any?> = runBlocking {
        val seen = ArrayList<Any?>()
        // The producer sends 1, 2 and 3; capacity and overflow configure the flow's channel.
        val flow = ChannelFlow({ for (i in 1..3) send(i) }, EmptyCoroutineContext, capacity, overflow)
        LaunchActivityContinuation(0, this, collector(seen), flow).run()
        seen
    }

    @Test
    fun mode0CollectsAChannelFlowThroughAProducer() {
        // 0 is Channel.RENDEZVOUS, -3 Channel.OPTIONAL_CHANNEL and Int.MAX_VALUE
        // Channel.UNLIMITED; none of them loses a value.
        assertEquals(listOf(1, 2, 3), collect(0, BufferOverflow.SUSPEND))
        assertEquals(listOf(1, 2, 3), collect(-3, BufferOverflow.SUSPEND))
        assertEquals(listOf(1, 2, 3), collect(Int.MAX_VALUE, BufferOverflow.SUSPEND))
        // a conflated or drop-oldest channel loses 2 and keeps the latest; drop-latest loses 3
        for (lossy in listOf(collect(-1, BufferOverflow.SUSPEND), collect(1, BufferOverflow.DROP_OLDEST))) {
            assertEquals(listOf(false, 3), listOf(2 in lossy, lossy.last()))
        }
        assertEquals(listOf(1, 2), collect(-2, BufferOverflow.DROP_LATEST))
        // kotlinx rejects a conflated channel with any overflow other than SUSPEND.
        assertThrows(IllegalArgumentException::class.java) { collect(-1, BufferOverflow.DROP_LATEST) }
    }

    @Test
    fun mode1LaunchesTheIntentBuiltFromTheMapAndReports() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val results = ArrayList<Result<Unit>>()
        val map = mapOf("action" to Intent.ACTION_VIEW, "data" to "https://example.com/song", "extras" to mapOf("n" to 2))
        runBlocking { LaunchActivityContinuation(1, IntentLauncher(activity, EmptyCoroutineContext), Continuation<Unit>(EmptyCoroutineContext) { results.add(it) }, map).run() }
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(listOf<Any?>(Intent.ACTION_VIEW, "https://example.com/song", 2), listOf(started.action, started.dataString, started.getIntExtra("n", 0)))
        assertTrue(results.single().isSuccess)
        // The shadow now checks that the intent resolves; nothing is registered for it, so the
        // second launch fails and the continuation receives ActivityNotFoundException.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        runBlocking { LaunchActivityContinuation(1, IntentLauncher(activity, EmptyCoroutineContext), Continuation<Unit>(EmptyCoroutineContext) { results.add(it) }, map).run() }
        assertTrue(results[1].exceptionOrNull() is android.content.ActivityNotFoundException)
    }

    @Test
    fun mode2SendsWindowLayoutsUntilTheFlowCloses() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val backend = WindowBackend()
        runBlocking {
            // An unlimited channel, so sending a layout never suspends.
            val producer = ProducerCoroutine(coroutineContext, Channel(Channel.UNLIMITED))
            // UNDISPATCHED runs mode 2 up to its first suspension, so the first layout is already
            // queued when receive runs.
            val job = launch(start = CoroutineStart.UNDISPATCHED) { LaunchActivityContinuation(2, producer, WindowInfoTracker(backend), controller.get()).run() }
            assertTrue((producer.receive() as Rect).width() > 0)
            // A configuration change makes a new layout be sent.
            controller.get().onConfigurationChanged(Configuration(controller.get().resources.configuration))
            assertTrue(withTimeout(5000) { producer.receive() } is Rect)
            // Closing the producer ends mode 2; the empty registered map then shows its listener
            // was removed.
            producer.close()
            job.join()
        }
        val registered = WindowBackend::class.java.getDeclaredField("registered").apply { isAccessible = true }.get(backend) as Map<*, *>
        assertTrue(registered.isEmpty())
    }
}
