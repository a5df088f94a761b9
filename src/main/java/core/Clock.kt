package core

/** The app's clock (epoch ms). Tests may fix the time with [setFixedTime]. */
object Clock {
    /**
     * Volatile, so a time fixed on one thread is seen by now() on other threads.
     */
    @Volatile
    private var fixedTime: Long? = null

    @JvmStatic
    fun now(): Long = fixedTime ?: System.currentTimeMillis()

    @JvmStatic
    fun currentTimeMillis(): Long = now()

    /** Fixes now() at [ms]; null returns to the system clock. */
    @JvmStatic
    fun setFixedTime(ms: Long?) {
        fixedTime = ms
    }
}
