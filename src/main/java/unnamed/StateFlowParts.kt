package unnamed

import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

// The short-named coroutine pieces StateFlowImpl (and LaunchActivityContinuation) run on, as thin
// pieces over kotlinx-coroutines-core.

/** A state flow: collecting never returns. */
interface nn {
    suspend fun a(collector: on): Nothing
}

/** A flow collector. */
interface on {
    suspend fun g(value: Any?)
}

/** A job of a coroutine context. */
typealias aw = Job

/** True while the job is active. */
fun aw.a(): Boolean = isActive

/** The job's cancellation exception. */
@OptIn(InternalCoroutinesApi::class)
fun aw.h(): Throwable = getCancellationException()

/** A suspended collector's continuation. */
typealias c8 = CancellableContinuation<Unit>

/** The context element under key, or null. */
fun <E : CoroutineContext.Element> CoroutineContext.f(key: CoroutineContext.Key<E>): E? = get(key)

/** The context plus other. */
fun CoroutineContext.e(other: CoroutineContext): CoroutineContext = plus(other)

/** Keys of a coroutine context: m the job, i the dispatcher. */
object s1 {
    val m: CoroutineContext.Key<Job> = Job
    val i: CoroutineContext.Key<ContinuationInterceptor> = ContinuationInterceptor
}

/** Slot markers (j idle, k update pending) and running a block in a context. */
object gq0 {
    @JvmField val j: Any = Any()
    @JvmField val k: Any = Any()

    suspend fun <T> K(context: CoroutineContext, block: suspend CoroutineScope.() -> T): T = withContext(context, block)
}

/** The null state marker, and waiting until a producer closes. */
object il0 {
    @JvmField val d: Any = Any()

    /** Suspends until the producer's channel closes, then runs block. */
    suspend fun c(producer: ProducerScope<*>, block: () -> Unit) {
        try {
            suspendCancellableCoroutine<Unit> { cont -> producer.invokeOnClose { cont.resume(Unit) } }
        } finally {
            block()
        }
    }
}

/**
 * A collector's slot: a is null when free, gq0.j when idle, gq0.k when an update is pending, or
 * the continuation of the collector waiting in a().
 */
class ph0 {
    @JvmField val a = AtomicReference<Any?>(null)

    /** Waits until an update is pending; returns at once when one is. */
    suspend fun a() {
        suspendCancellableCoroutine<Unit> { cont ->
            if (!a.compareAndSet(gq0.j, cont)) cont.resume(Unit)
        }
    }
}
