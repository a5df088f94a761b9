package app.main

/**
 * The surprise button of the overflow menu: it offers the egg hunt again.
 */
class SurpriseMenuController(private val menu: OverflowMenuController) {
    fun open() {
        // Does nothing while the window has no egg hunt restart action.
        menu.fragment.win.getActionController().onEggHuntRestart?.invoke()
    }
}
