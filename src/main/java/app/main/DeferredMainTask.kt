package app.main


/**
 * Runs the location controller later, unless the fragment is destroyed by then.
 */
class DeferredMainTask(private val fragment: MainFragment) : Runnable {
    override fun run() {
        if (fragment.isDestroyed()) return
        fragment.runtimeLocationController()

    }
}
