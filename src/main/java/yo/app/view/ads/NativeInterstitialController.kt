package yo.app.view.ads

import app.main.MainFragment

/**
 * Native ad dialog. Ad services are not part of this build: the dialog closes at once and the
 * close callback runs on the next main-thread turn.
 */
class NativeInterstitialController(private val fragment: MainFragment) {
    var openCount = 0
        private set

    fun openDialog(onClose: Runnable) {
        // Every open is counted; onClose is posted, never run inside this call.
        openCount++
        fragment.getWin().getThreadController().post(onClose)
    }

    /**
     * Nothing to release; a callback already posted still runs.
     */
    fun dispose() {}
}
