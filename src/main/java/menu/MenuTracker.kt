/*
 * Counts menu showings and logs each one as an analytics event.
 */
package menu

import core.Analytics

object MenuTracker {
    var shownCount = 0
        private set

    @JvmStatic
    fun onMenuShown() {
        shownCount++
        Analytics.logEvent("menu_shown", null)
    }
}
