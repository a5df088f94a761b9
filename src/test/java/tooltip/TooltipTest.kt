/*
 * Checks RsTooltip placement, fading, timeout and removal against a 40 by 20 target at (100, 50)
 * on a 480 by 800 GL view. Setup reads the stage's metrics scale, which sizes the gaps and
 * margins, and counts finishedEvent calls. show sets a timeout (-1 by default), adds the tip,
 * positions it at a rectangle, shows it and advances 1100 ms so the fade-in is over.
 */
package tooltip

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.Sprite
import testing.AppRun
import ui.Component
import view.AndroidGlView

@RunWith(RobolectricTestRunner::class)
class TooltipTest {
    private lateinit var glView: AndroidGlView
    private val target = Component()
    private val tip = RsTooltip()
    private var finished = 0
    private var scale = 1f

    @Before
    fun setUp() {
        glView = AppRun.start().activity.mainFragment.win.glView
        glView.setSize(480, 800)
        scale = glView.getStage().metrics.scale
        target.setSize(40f, 20f)
        target.setPosition(100f, 50f)
        glView.getViewContext().addChild(target)
        tip.fontStyle = glView.getStage().getUiManager().getFontManager().getDefaultStyle()
        tip.setTooltipSkin(TooltipSkin(Sprite()))
        tip.setText("Radar is here")
        tip.setTarget(target)
        tip.finishedEvent.add { finished++ }
    }

    private fun show(timeout: Long = -1, r: Rectangle = Rectangle(100f, 50f, 40f, 20f)) {
        tip.setTimeout(timeout)
        glView.getViewContext().addChild(tip)
        tip.positionAt(r)
        tip.show()
        AppRun.advance(1100)
    }

    @Test
    fun tooltip() {
        show(3000)
        assertTrue(tip.isVisible)
        assertEquals(1f, tip.alpha, 0f)
        assertTrue(tip.width > 0f)
        // The tip is centred on the rectangle: centre x is 100 + 40 / 2 = 120, minus half the
        // tip's width, truncated to whole pixels.
        assertEquals((120f - tip.width / 2).toInt().toFloat(), tip.x, 0f)
        // With the default alignment the tip sits below the rectangle: its bottom edge at 50 + 20
        // = 70, plus a gap of 2 times scale.
        assertEquals((70 + 2 * scale).toInt().toFloat(), tip.y, 0f)
        // The pointer stays at the rectangle centre in the tip's own coordinates.
        assertEquals(120f - tip.x, tip.getTooltipSkin().getPointer().x, 0.5f)
        // The 3000 ms timeout plus 1100 ms of fade-out removes the tip and fires finishedEvent
        // once.
        AppRun.advance(3000 + 1100)
        assertNull(tip.parent)
        assertEquals(1, finished)
    }

    @Test
    fun placementKeepsToStageMargins() {
        tip.setTooltipSkin(TooltipSkin(Sprite().also { it.setSize(16f, 8f) }))
        // Align 1 puts the tip above the rectangle. Against the top-left corner, both x and y
        // clamp to a margin of 8 times scale.
        tip.setAlign(1)
        show(r = Rectangle(0f, 0f, 10f, 10f))
        assertEquals((8 * scale).toInt().toFloat(), tip.x, 0f)
        assertEquals((8 * scale).toInt().toFloat(), tip.y, 0f)
        val w = glView.getStage().stageWidth
        tip.positionAt(Rectangle(w - 5f, 300f, 10f, 10f))
        assertEquals((w - tip.width - 8 * scale).toInt().toFloat(), tip.x, 0f)
        // Near the right edge the tip clamps to the margin, and the 16-wide pointer moves to its
        // right end.
        assertEquals(tip.width - 16f, tip.getTooltipSkin().getPointer().x, 0f)
        // Above the rectangle, y is 300 minus the tip height, the gap of 2 times scale and the
        // 8-high pointer sprite.
        assertEquals((300f - tip.height - 2 * scale - 8f).toInt().toFloat(), tip.y, 1f)
    }

    @Test
    fun hiddenTargetTapAndRemoval() {
        show()
        // Hiding the target hides the tip at once. Showing it again restores full alpha after the
        // fade without finishing.
        target.isVisible = false
        assertFalse(tip.isVisible)
        target.isVisible = true
        AppRun.advance(1100)
        assertEquals(1f, tip.alpha, 0f)
        assertEquals(0, finished)
        glView.getStage().dispatchMotion(RsMotionEvent(RsMotionEvent.UP, tip.x + 2, tip.y + 2))
        // A tap inside the tip moves it to mode 2, and after the fade it is removed.
        assertEquals(2, tip.mode)
        AppRun.advance(1100)
        assertNull(tip.parent)
        assertEquals(1, finished)
        val other = RsTooltip()
        other.fontStyle = tip.fontStyle
        other.setTooltipSkin(TooltipSkin(Sprite()))
        other.finishedEvent.add { finished++ }
        glView.getViewContext().addChild(other)
        // A tooltip removed from its parent without being shown still fires finishedEvent.
        glView.getViewContext().removeChild(other)
        assertEquals(2, finished)
    }
}
