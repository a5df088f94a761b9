package app.main

/**
 * Asks for the location permission later, unless the fragment is destroyed by then.
 */
class DeferredMainTask(private val fragment: MainFragment) : Runnable {
    override fun run() {
        if (fragment.isDestroyed()) return
        fragment.requestLocationPermission()

    }
}
