package guide

import app.YoWindow

/** Helps the window's landscape guides; released with the window. */
class LandscapeGuideHelper(val window: YoWindow) {
    var isDisposed = false
        private set

    fun dispose() {
        // Only sets the flag. Nothing else is released here.
        isDisposed = true
    }
}
