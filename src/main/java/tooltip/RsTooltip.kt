/*
 * Shows a tooltip next to a target rectangle with a pointer, fading in and out and dispatching
 * finishedEvent when it leaves the stage or fades to zero. doStageAdded builds the label from
 * fontStyle and the stored text, starts an optional timeout timer, and subscribes to target
 * visibility and touch events. show sets a visibility request and refresh clears it. updateFade
 * combines that request with the target's visibility and drives one reusable fade tween. fontStyle
 * and the skin must be set before the tooltip is staged or positioned.
 */
package tooltip

import animation.TweenFactory
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.ui.layout.HorizontalLayout
import textformat.FontStyle
import textformat.TextFormatFactory
import time.CountdownTimer
import tween.Tween
import tween.TweenEvent
import tween.TweenListener
import ui.Component

class RsTooltip : TooltipBase() {
    inner class TooltipEvent : Event("RsTooltip")

    @JvmField
    var mode: Int = 0
    private lateinit var _tooltipSkin: TooltipSkin
    private var text: String? = null
    private var label: TooltipLabel? = null
    /**
     * Read in doStageAdded, so it must be assigned before the tooltip is added to a stage.
     */
    lateinit var fontStyle: FontStyle
    /**
     * Unscaled, multiplied by the stage scale both as the label gap and as twice the width removed
     * from the maximum width.
     */
    private var padding: Int = 8
    private var margin: Int = 8;
    private lateinit var targetRectangle: Rectangle
    private var gap: Int = 2;
    private var fadeTween: Tween? = null
    private val fadeDuration = 1000L
    /**
     * -1 means no timeout. It is read only in doStageAdded, so setTimeout takes effect at the next
     * stage add.
     */
    private var timeout = -1L
    private var timer: CountdownTimer? = null
    private var target: Component? = null
    /**
     * Set by show and cleared by refresh, and the target's visibility can still veto it.
     */
    private var visibleRequested = false
    private val event = TooltipEvent()
    @JvmField
    var finishedEvent = Signal<Any>()

    // 1 places the tooltip above the target, 2 below it
    private var align: Int = 2;

    private val myMotionListener = object : EventListener<RsMotionEvent> {
        override fun onEvent(event: RsMotionEvent) {
            // Only the up part of a touch hides the tooltip, recording mode 2.
            if (event.isUp()) {
                mode = 2
                refresh()
            }
        }
    }

    private val myTimerListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            // Timeout expiry hides the tooltip the same way as a touch, recording mode 1.
            mode = 1
            refresh()
        }
    }

    private val myTargetListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            updateFade()
        }
    }

    init {
        // Starts hidden and fully transparent, so the first show fades in from alpha 0.
        isVisible = false
        alpha = 0f
    }

    private fun animateFade(visible: Boolean) {
        // Hiding an already hidden tooltip needs no tween.
        if (!isVisible && !visible) return
        val c = fadeTween
        if (c != null && c.isRunning()) {
            c.stop()
        }
        var t = fadeTween
        // Created once and retargeted afterwards, so its end listener is attached only once.
        if (t == null) {
            t = TweenFactory.create(this)
            t.setDuration(fadeDuration)
            fadeTween = t
            t.addListener(object : TweenListener {
                override fun onAnimationEnd(event: TweenEvent) {
                    // A stopped tween ends as canceled, and that end must not change visibility or
                    // finish the tooltip.
                    if (event.canceled) return
                    // super.setVisible skips this class's override, which would reset alpha.
                    // Visibility follows the final alpha, so a fade to 0 hides and then finishes.
                    super@RsTooltip.setVisible(this@RsTooltip.alpha != 0.0f)
                    if (!this@RsTooltip.isVisible) {
                        finish()
                    }
                }
            })
        }
        t.setTargetValue(if (visible) 1f else 0f)
        if (visible) {
            // Made visible before fading in, through super, so alpha rises from its current value
            // instead of jumping to 1.
            super.setVisible(true)
        }
        t.play()
    }

    private fun finish() {
        val parent = this.parent
        if (parent != null) {
            val onStage = stage != null
            parent.removeChild(this)
            // Removal from the stage finishes again in doStageRemoved, which dispatches once.
            if (onStage) return
        }
        // Reached directly when there is no parent, or after removing it from a parent that is off
        // stage.
        finishedEvent.dispatch(event)
    }

    private fun updateFade() {
        var visible = visibleRequested
        val c=target
        if (c!= null) {
            visible = visible && c.isVisible;
            // A hidden target hides the tooltip at once, with no fade-out; isVisible = false also
            // sets alpha to 0 through the override.
            if (!c.isVisible) {
                val tween = fadeTween
                if (tween!= null) {
                    if (tween.isRunning()) tween.stop()
                }
                isVisible = false
                return
            }
        }
        animateFade(visible)
    }

    /**
     * Clears the request, so the tooltip fades out, unless the target is hidden, in which case it
     * finishes immediately.
     */
    fun refresh() {
        visibleRequested = false
        // target is not visible, finish
        if (target != null && !(target as Component).isVisible) {
            finish()
            return
        }

        updateFade()
    }

    fun setAlign(value: Int) {
        if (align == value) return
        align = value;
        // align is only read in positionAt, so the change shows on the next positioning.
        invalidate()
    }

    fun getTooltipSkin(): TooltipSkin {
        return _tooltipSkin
    }

    fun show() {
        visibleRequested = true
        updateFade()
    }

    fun setMargin(value: Int) {
        if (margin == value) return
        margin = value
        invalidate()
    }

    fun setTooltipColor(value: Int) {
        getTooltipSkin().setColor(value)
    }

    fun setTarget(value: Component?) {
        // The old target's listener is removed, so its visibility no longer drives this tooltip.
        if (stage != null) target?.onVisibilityChange?.remove(myTargetListener)
        target = value
        // Off stage the listener is added later by doStageAdded.
        if (stage != null && value != null) {
            val evt = value.onVisibilityChange
            evt?.add(myTargetListener)
        }
    }

    override fun doInit() {
        super.doInit()
        isInteractive = true
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val scale = requireStage().metrics.scale
        val textFormat = TextFormatFactory.create(fontStyle)
        val label = TooltipLabel(textFormat)
        val layout: HorizontalLayout = label.getLayout() as HorizontalLayout
        layout.setGap(padding * scale)
        if (text != null) {
            label.setText(text!!)
        }
        setLabel(label)
        // NaN means no limit. Otherwise padding on both sides is removed, e.g. max width 200,
        // padding 8 and scale 2 give 168.
        if (!getMaxWidth().isNaN()) {
            label.getContent().setMaxWidth(getMaxWidth() - padding * 2 * scale)
        }
        this.label = label
        if (timeout != -1L) {
            val timer = CountdownTimer(timeout, 1)
            timer.onFinished.add(myTimerListener)
            timer.start()
            this.timer = timer
        }
        if (target != null) {
            val evt = (target as Component).onVisibilityChange
            evt?.add(myTargetListener)
        }
        onMotion.add(myMotionListener)
    }

    override fun doStageRemoved() {
        onMotion.remove(myMotionListener)
        timer?.onFinished?.remove(myTimerListener)
        timer = null
        val tween = fadeTween
        if (tween != null) {
            tween.stop()
            // Disposed and cleared, so a later stage add creates a fresh tween.
            tween.dispose()
            fadeTween = null
        }
        super.doStageRemoved()
        if (target != null) {
            val evt = target!!.onVisibilityChange
            evt?.remove(myTargetListener)
        }
        finish()
    }

    /**
     * Centres the tooltip on r horizontally and places it below (align 2) or above (align 1),
     * separated by the gap plus the pointer height. It then clamps to the stage margins, e.g. r.x
     * 100, r.width 40 and width 120 give x 60.
     */
    fun positionAt(r: Rectangle) {
        targetRectangle = r
        val stage = requireStage();
        val stageScale = stage.metrics.scale
        val margin = (margin * stageScale).toInt()
        // Validation comes first so width and height reflect the current text before they are
        // used.
        validate()
        var x: Int = (r.x + r.width / 2f - width / 2f).toInt()
        val y: Int
        when (align) {
            2 -> {
                y = (r.y + r.height).toInt() +
                        (gap * stageScale + getTooltipSkin().getPointer().height).toInt()
            }
            1 -> {
                y = (r.y - height).toInt() - (gap * stageScale + getTooltipSkin().getPointer().height).toInt()
            }
            else -> throw Error("Unexpected align=$align")
        }
        if (x < margin) x = margin
        val xMax = (stage.stageWidth - width - margin.toFloat()).toInt()
        if (x > xMax) x = xMax
        val cy=if (y < margin) margin else y

        val yMax = (stage.stageHeight - height - margin.toFloat()).toInt()
        // The bottom clamp runs last, so a tooltip taller than the space ends at yMax.
        val cy2=if (cy > yMax) yMax else cy


        this.x = x.toFloat()
        this.y = cy2.toFloat()

        // The pointer offset is relative to the clamped left edge, e.g. 120 - 60 = 60 in the
        // example above; the skin then keeps it within its width.
        val pointerX = r.x + r.width/2 - x
        getTooltipSkin().setPointerX(pointerX.toFloat())
        getTooltipSkin().setAlign(align)
    }

    fun setText(value: String?) {
        text = value
        // Before the label exists the text is only stored, and doStageAdded applies it.
        label?.setText(value)
    }

    fun setTimeout(value: Long) {
        timeout = value
    }

    fun setTooltipSkin(value: TooltipSkin) {
        _tooltipSkin = value
        setSkin(value)
    }

    override fun isVisible(): Boolean {
        return super.isVisible()
    }

    override fun setVisible(value:Boolean) {
        super.setVisible(value)
        // Direct visibility changes jump alpha to 0 or 1 without fading.
        alpha = if (value) 1f else 0f
    }

    companion object
}
