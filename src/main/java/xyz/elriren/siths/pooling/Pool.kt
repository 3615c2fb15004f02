/*
 * A semaphore with maxSize permits bounds how many wrapped resources are out at once, and an
 * unbounded channel keeps released ones for reuse. get takes a permit, then an idle item if there
 * is one, or else creates a new one; release returns both item and permit, while discard returns
 * only the permit.
 */
package xyz.elriren.siths.pooling

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Semaphore

public enum class PoolStatus { IN_USE, FREE, BROKEN }

public interface PooledResource<R> {
    public val resource: R
    public val pool: Pool<R, *>
    public var status: PoolStatus
    public val identifier: String
}

/** Hands out at most maxSize pooled resources at once, reusing released ones first. */
public class Pool<R, P : PooledResource<R>>(
    maxSize: Int,
    private val create: suspend () -> R,
    private val wrap: (R, Pool<R, P>, PoolStatus) -> P
) {
    private val free = Channel<P>(Channel.UNLIMITED)
    private val places = Semaphore(maxSize)

    public suspend fun get(): P {
        places.acquire()
        val pooled = free.tryReceive().getOrNull() ?: try {
            wrap(create(), this, PoolStatus.IN_USE)
        } catch (e: Throwable) {
            // A failed creation returns its permit, so the pool keeps its size.
            places.release()
            throw e
        }
        return pooled.also { it.status = PoolStatus.IN_USE }
    }

    public fun release(pooled: P) {
        pooled.status = PoolStatus.FREE
        free.trySend(pooled)
        places.release()
    }

    public fun discard(pooled: P) {
        pooled.status = PoolStatus.BROKEN
        places.release()
    }
}
