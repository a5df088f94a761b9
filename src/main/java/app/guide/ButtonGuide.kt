package app.guide

import core.Analytics
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Sprite
import tooltip.RsTooltip
import tooltip.TooltipSkin
import ui.TextLabel

/**
 * Points a tooltip with the title at one of the screen's buttons once the launch timer fires.
 * The guide finishes when the tooltip ends (timeout, tap or removal), or at once when the
 * button is missing or hidden.
 */
open class ButtonGuide(controller: AndroidGuideController) : TimedGuide(controller) {
    private var launchName = ""
    private var buttonId = ""
    private var title = ""
    private var tooltip: RsTooltip? = null
    /**
     * A single listener instance, so onFinish removes exactly what onLaunch added.
     */
    private val tooltipListener = EventListener<Any?> { finish() }

    /** The screen's controls, which hold the buttons' labels. */
    protected val controls
        get() = window.glView.getViewContext().getControls()

    fun setLaunchName(value: String) {
        launchName = value
    }

    fun setButtonId(value: String) {
        buttonId = value
    }

    fun setTitle(value: String) {
        title = value
    }

    protected open fun getLaunchTarget(): TextLabel? = null

    override fun onLaunch() {
        // Logged even when the guide ends at once for a missing or hidden button.
        Analytics.logEvent(launchName, null)
        val target = getLaunchTarget()
        // With no visible target, the guide finishes without showing a tooltip.
        if (target == null || !target.isVisible()) {
            finish()
            return
        }
        val glView = window.glView
        val t = RsTooltip()
        t.name = buttonId
        t.fontStyle = glView.getStage().getUiManager().getFontManager().getDefaultStyle()
        t.setTooltipSkin(TooltipSkin(Sprite()))
        t.setText(title)
        t.setTarget(target)
        t.setTimeout(TOOLTIP_TIMEOUT_MS)
        t.finishedEvent.add(tooltipListener)
        glView.getViewContext().addChild(t)
        // The target's position is in its parent's space; the tooltip is placed in global
        // coordinates.
        val p = target.requireParent().localToGlobal(Point(target.getX(), target.getY()), Point())
        t.positionAt(Rectangle(p.x, p.y, target.getWidth(), target.getHeight()))
        t.show()
        tooltip = t
    }

    override fun onFinish() {
        super.onFinish()
        val t = tooltip ?: return
        // Cleared first, so a second onFinish does nothing.
        tooltip = null
        t.finishedEvent.remove(tooltipListener)
        t.parent?.removeChild(t)
    }

    companion object {
        /**
         * After ten seconds the tooltip ends, and that finishes the guide.
         */
        private const val TOOLTIP_TIMEOUT_MS = 10_000L
    }
}
