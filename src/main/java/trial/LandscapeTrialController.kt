package trial

import app.YoWindow

/** The window's landscape trial state; released with the window. */
class LandscapeTrialController(val window: YoWindow) {
    /**
     * Only a flag; callers check it. Disposing releases nothing here.
     */
    var isDisposed = false
        private set

    fun dispose() {
        isDisposed = true
    }
}
