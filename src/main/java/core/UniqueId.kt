package core

import java.util.concurrent.atomic.AtomicLong

/** Ids unique within the process run. */
object UniqueId {
    private val counter = AtomicLong()

    /**
     * The first id is 1, so 0 is never handed out before the counter wraps.
     */
    @JvmStatic
    fun next(): Long = counter.incrementAndGet()
}
