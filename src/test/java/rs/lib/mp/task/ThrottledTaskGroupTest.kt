/*
 * Checks that ThrottledTaskGroup runs at most two ManualTasks at once and starts queued ones in
 * enqueue order as running ones finish. It also checks that enqueue from another thread throws and
 * starts nothing.
 */
package rs.lib.mp.task

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThrottledTaskGroupTest {
    private val group = ThrottledTaskGroup(2)
    private val tasks = List(4) { ManualTask() }
    private fun started() = tasks.map { it.isStarted }

    @Test
    fun throttledTaskGroup() {
        tasks.forEach { group.enqueue(it) }
        group.start()
        // Tasks 0 and 1 start. Finishing 1 frees a slot for 2 and finishing 0 frees one for 3, and
        // completion out of order still ends in success.
        assertEquals(listOf(true, true, false, false), started())
        tasks[1].done()
        assertEquals(listOf(true, true, true, false), started())
        tasks[0].done()
        assertEquals(listOf(true, true, true, true), started())
        tasks[3].done()
        tasks[2].done()
        assertTrue(group.isSuccess)
    }

    @Test
    fun enqueueOffItsThreadIsRefused() {
        var error: Throwable? = null
        val t = Thread { error = runCatching { group.enqueue(tasks[0]) }.exceptionOrNull() }
        t.start()
        t.join()
        assertTrue(error is IllegalStateException)
        assertEquals(listOf(false, false, false, false), started())
    }
}
