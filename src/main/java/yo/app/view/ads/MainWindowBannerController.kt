package yo.app.view.ads

import app.YoWindow

/**
 * Banner ad at the window's edge. Ad services are not part of this build, so it only keeps its
 * state: started, and whether the screen is shown over the lock screen (no banner then).
 */
class MainWindowBannerController(private val win: YoWindow) {
    var isLockScreen = false
        private set
    var isStarted = false
        private set

    fun setOnLockScreen(value: Boolean) {
        isLockScreen = value
    }

    fun start() {
        // Checked only here: a later setOnLockScreen() leaves isStarted unchanged until start()
        // runs again.
        isStarted = !isLockScreen
    }

    fun dispose() {
        isStarted = false
    }
}
