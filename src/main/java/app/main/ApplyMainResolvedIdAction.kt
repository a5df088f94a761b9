package app.main

/**
 * Passes [resolvedId] on, unless it already is the main resolved id.
 */
class ApplyMainResolvedIdAction(
    private val fragment: MainFragment,
    private val resolvedId: String,
) : () -> Unit {
    /**
     * Does nothing after the fragment is destroyed.
     */
    override fun invoke() {
        if (fragment.isDestroyed()) return
        // Skips selection when the id already matches, avoiding a redundant back-stack change.
        if (fragment.getWin().getModel().getLocationManager().getMainResolvedId() == resolvedId) return
        fragment.backStackController.select(resolvedId)
    }
}
