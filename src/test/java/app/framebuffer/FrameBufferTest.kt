/*
 * Checks an off-screen frame buffer against the test GL driver. Binding sets the viewport to the
 * buffer size and attaches its color textures, and swapping moves textures between slots.
 * restoreViewport returns to the saved viewport and the default buffer, resize resizes the
 * textures, and dispose frees the textures and the buffer. setUp records the viewport before the
 * buffer exists, so later checks can compare against it.
 */
package app.framebuffer

import gl.GlDriver
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Texture
import testing.AppRun

@RunWith(RobolectricTestRunner::class)
class FrameBufferTest {
    private lateinit var renderer: MpPixiRenderer
    private lateinit var fb: FrameBuffer
    private val before = IntArray(4)

    /**
     * Reads size integers of the given GL state into a new array.
     */
    private fun get(name: Int, size: Int = 1) = IntArray(size).also { GlApi.glGetIntegerv(name, it) }
    /**
     * Returns the GL id of the texture at color slot i of the buffer currently bound.
     */
    private fun attached(i: Int) = GlDriver.getAttachment(get(GlApi.framebufferBinding())[0], GlApi.colorAttachment0() + i)

    @Before
    fun setUp() {
        renderer = AppRun.start().activity.mainFragment.win.glView.getRenderer()
        renderer.setSize(320f, 480f)
        GlApi.glGetIntegerv(GlApi.viewport(), before)
        fb = FrameBuffer(renderer, 64, 32)
        fb.restoreViewport()
    }

    @Test
    fun frameBuffer() {
        fb.createColorAttachment(0, 0, 0, 0)
        fb.createColorAttachment(1, 0, 0, 0)
        val t0 = fb.getAttachment(0)!!
        val t1 = fb.getAttachment(1)!!
        fb.bind(true)
        assertArrayEquals(intArrayOf(0, 0, 64, 32), get(GlApi.viewport(), 4))
        assertEquals(GlApi.framebufferComplete(), GlApi.glCheckFramebufferStatus(GlApi.framebuffer()))
        assertEquals(t0.getGlId(), attached(0))
        val id = get(GlApi.framebufferBinding())[0]
        fb.restoreViewport()
        fb.swapAttachments(0, 1)
        fb.bind(true)
        assertEquals(t1.getGlId(), attached(0))
        fb.restoreViewport()
        assertArrayEquals(before, get(GlApi.viewport(), 4))
        assertEquals(0, get(GlApi.framebufferBinding())[0])
        fb.resize(128, 96)
        assertArrayEquals(intArrayOf(128, 96), GlDriver.getTextureSize(t0.getGlId()))
        fb.dispose()
        assertEquals(-1, t0.getGlId())
        assertFalse(GlApi.glIsFramebuffer(id))
    }

    @Test
    fun sizesAreCheckedAndClamped() {
        fb.createColorAttachment(0, 0, 0, 0)
        // An 8×8 texture does not match the 64×32 buffer, so it is not attached and slot 1 stays
        // empty.
        fb.attachTexture(1, Texture("small", renderer.getTextureManager(), 8, 8, 0, 0, 0), true)
        assertNull(fb.getAttachment(1))
        // Width 5000 is clamped to the renderer's max texture size for the existing and the new
        // attachment alike, while height 100 is kept.
        fb.resize(5000, 100)
        assertEquals(listOf(renderer.getMaxTextureSize(), 100), fb.getAttachment(0)!!.let { listOf(it.getWidth(), it.getHeight()) })
        fb.createColorAttachment(2, 0, 0, 0)
        val t = fb.getAttachment(2)!!
        assertEquals(listOf(renderer.getMaxTextureSize(), 100), listOf(t.getWidth(), t.getHeight()))
        // After a resize to width 0, a new attachment is not created.
        fb.resize(0, 100)
        fb.createColorAttachment(3, 0, 0, 0)
        assertNull(fb.getAttachment(3))
    }
}
