package app.main

import java.lang.Runnable as RunnableTask

/**
 * Runs the location controller later, unless the fragment is destroyed by then.
 */
class DeferredMainTask(private val fragment: MainFragment) : RunnableTask {
    override fun run() {
        if (fragment.isDestroyed()) return
        fragment.runtimeLocationController()

    }
}
