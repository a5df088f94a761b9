package hud

import app.YoWindow
import screen.Hud

/** Expands and collapses the window's hud (the weather panel over the landscape). */
class HudController(private val win: YoWindow) {
    /**
     * Looked up on every call rather than cached.
     */
    fun getHud(): Hud = win.glView.getUiRoot().getHud()

    fun isExpanded(): Boolean = getHud().isExpanded()

    fun setExpanded(value: Boolean) {
        getHud().setExpanded(value)
        // Asks the main view for a redraw so the new hud state appears.
        win.glView.getMainView().invalidate()
    }

    fun toggle() {
        setExpanded(!isExpanded())
    }
}
