package testing

/** Runs the main looper, stepMs of its clock at a time, until [done] holds (worker threads post to it); at most 20 s. */
fun waitFor(stepMs: Long = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // A short real sleep gives worker threads time to post before the clock moves on.
        Thread.sleep(2)
        AppRun.advance(stepMs)
    }
}
