/*
 * Copies the main location info into a fragment that is not destroyed; null info throws
 * IllegalStateException.
 */
package app.main

class ApplyMainInfoAction(private val fragment: MainFragment) : () -> Unit {
    override fun invoke() {
        if (fragment.isDestroyed()) return
        val info = fragment.getWin().getModel().getLocationManager().getMainInfo()
        checkNotNull(info)
        fragment.setLocationInfo(info)
    }

}
