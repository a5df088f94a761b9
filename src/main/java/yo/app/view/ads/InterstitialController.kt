package yo.app.view.ads

import app.YoWindow

/**
 * Full-screen ad between sessions. Ad services are not part of this build: showing one closes
 * at once, so the close callback runs on the next main-thread turn.
 */
class InterstitialController(private val win: YoWindow) {
    /**
     * start() and dispose() only flip this flag; showing works in either state.
     */
    var isStarted = false
        private set
    var shownCount = 0
        private set

    fun start() {
        isStarted = true
    }

    fun showYoInterstitial(onClose: Runnable) {
        // Counted even though nothing is shown.
        shownCount++
        win.getThreadController().post(onClose)
    }

    fun dispose() {
        isStarted = false
    }
}
