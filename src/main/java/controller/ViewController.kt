package controller

/** A controller bound to a view; released with dispose. */
interface ViewController {
    /**
     * Releases what the controller holds for its view.
     */
    fun dispose()
}
