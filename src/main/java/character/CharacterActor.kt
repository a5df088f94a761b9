package character

import app.spine.SpineSkeleton
import content.SpineContent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.pixi.ColorRect
import rs.lib.mp.pixi.InteractionEvent
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RsMotionEvent
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * A landscape actor showing a spine skeleton. Its content is the skeleton; it is tapped inside its
 * hit rectangle, and a script it runs is ticked with the renderer's frames.
 */
class CharacterActor(view: LandscapeView, val spineContent: SpineContent) : LandscapeActor(view, spineContent.skeleton) {
    val onTap = Signal<InteractionEvent>()

    private var script: ActorScript? = null
    private var hitRect: Rectangle? = null
    private var hitRectView: ColorRect? = null
    private var pressed = false

    /**
     * Added to the ticker only by runScript and removed in doDispose.
     */
    private val tickListener = EventListener<Event> {
        // The actor and then its script tick with the same delta.
        val deltaMs = view.renderer.ticker.deltaMs
        tick(deltaMs)
        script?.tick(deltaMs)
        // The skeleton's animation advances as it is drawn, so a ticking actor asks for a frame.
        view.renderer.requestFrame()
    }

    /**
     * A tap is a down then an up; an up with no earlier down is ignored and not consumed.
     */
    private val motionListener = EventListener<RsMotionEvent> { e ->
        if (e.isDown) {
            pressed = true
        } else if (e.isUp && pressed) {
            pressed = false
            // Only the up that completes a tap is marked consumed.
            e.consumed = true
            onTap.dispatch(InteractionEvent("tap", this, e.x, e.y))
        }
    }

    init {
        onMotion.add(motionListener)
    }

    override fun getContent(): SpineSkeleton = spineContent.skeleton

    /** Sets the hit rectangle to the skeleton's current bounds. */
    fun updateHitRect() {
        // Bounds are read once; the rect does not follow later animation until this is called
        // again.
        val bounds = content.getBounds(0)
        hitRect = bounds
        hitRectView?.let {
            it.setPosition(bounds.x, bounds.y)
            it.setSize(bounds.width, bounds.height)
        }
    }

    /** Shows the hit rectangle as a translucent box, for debugging taps. */
    fun setHitRectVisible(visible: Boolean) {
        var rect = hitRectView
        if (visible && rect == null) {
            rect = ColorRect()
            rect.setColor(0xff0000)
            rect.setAlpha(0.3f)
            hitRectView = rect
            // A child of the actor, so it shares the hit rectangle's local space.
            addChild(rect)
            // Takes the current hit rect if one is set; otherwise it waits for updateHitRect().
            hitRect?.let {
                rect.setPosition(it.x, it.y)
                rect.setSize(it.width, it.height)
            }
        }
        // Hiding keeps the box for reuse; it is made only on the first show.
        rect?.setVisible(visible)
    }

    /** Replaces the running script; the new one starts now and then ticks with every frame. */
    fun runScript(value: ActorScript) {
        // The old script is disposed before the new one starts.
        script?.dispose()
        script = value
        val onTick = view.renderer.ticker.onTick
        // The listener is added once, however many scripts are run.
        if (!onTick.has(tickListener)) onTick.add(tickListener)
        value.start()
    }

    override fun containsLocal(lx: Float, ly: Float): Boolean {
        // Without a hit rect, the base test applies.
        return hitRect?.contains(lx, ly) ?: super.containsLocal(lx, ly)
    }

    override fun doDispose() {
        // Leaves the ticker first, so no tick reaches a disposed script.
        view.renderer.ticker.onTick.remove(tickListener)
        script?.dispose()
        script = null
        super.doDispose()
    }
}
