/*
 * Loads bitmap textures through BitmapTextureLoadTask on the running app's texture manager and
 * checks what stays behind. png writes the source PNGs to a temporary folder. load starts a task,
 * drives the looper until it finishes, then idles so work posted on completion runs. The tests
 * check the GL size and the native record, and that no bitmap from the temp folder stays in
 * BitmapManager. They also check the failure and cancel paths, and that the task refuses
 * construction off the main thread.
 */
package app.texture

import asset.AssetLocator
import bitmap.BitmapManager
import gl.GlDriver
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.android.RslibMpNative
import rs.lib.mp.pixi.MpPixiRenderer
import testing.AppRun
import testing.waitFor

@RunWith(RobolectricTestRunner::class)
class TextureTest {
    @get:Rule
    val dir = TemporaryFolder()
    private lateinit var run: AppRun
    private lateinit var renderer: MpPixiRenderer

    @Before
    fun setUp() {
        run = AppRun.start()
        renderer = run.activity.mainFragment.win.glView.getRenderer()
    }

    private fun png(name: String, w: Int, h: Int): String {
        val file = File(dir.root, name)
        ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png", file)
        return file.path
    }

    private fun load(texture: BitmapTexture): BitmapTextureLoadTask {
        val task = texture.createLoadTask() as BitmapTextureLoadTask
        task.start()
        waitFor { task.isFinished }
        // Idling after finish runs the callbacks posted by completion before the asserts read
        // state.
        AppRun.idle()
        return task
    }

    @Test
    fun bitmapTextures() {
        val manager = renderer.getTextureManager()
        for ((w, h) in listOf(3 to 2, 5 to 7)) {
            val texture = BitmapTexture(manager, png("t$w.png", w, h), manager.nextId(), 0)
            assertTrue(load(texture).isSuccess)
            assertTrue(texture.isLoaded())
            // After upload the texture holds no bitmap, and BitmapManager lists no file from the
            // temp folder.
            assertNull(texture.getBitmap())
            assertArrayEquals(intArrayOf(w, h), GlDriver.getTextureSize(texture.getGlId()))
            // The native side records the texture under its uid as [glId, width, height].
            assertArrayEquals(intArrayOf(texture.getGlId(), w, h), RslibMpNative.getLoadedTexture(texture.getUid()))
            assertFalse(BitmapManager.dump().contains(dir.root.path))
        }
    }

    @Test
    fun missingAssetFailsAndCancelReleases() {
        val manager = renderer.getTextureManager()
        val asset = BitmapTexture(manager, AssetLocator(run.activity.assets, "none.png"), manager.nextId(), 0)
        // An asset name absent from the app's assets fails with error id "error" and leaves glId
        // at -1.
        assertEquals("error", load(asset).error.id)
        assertEquals(-1, asset.getGlId())
        val texture = BitmapTexture(manager, png("c.png", 4, 4), manager.nextId(), 0)
        val task = texture.createLoadTask() as BitmapTextureLoadTask
        task.start()
        task.cancel()
        // The real sleep lets the worker thread reach its end before idle runs what it posted. The
        // cancelled load must not leave its bitmap in BitmapManager.
        Thread.sleep(300)
        AppRun.idle()
        assertFalse(BitmapManager.dump().contains(dir.root.path))
        assertTrue(task.isCancelled)
        assertFalse(texture.isLoaded())
        var error: Throwable? = null
        // Constructing the task off the main thread throws, with a message starting "main thread".
        val t = Thread { error = runCatching { BitmapTextureLoadTask(renderer, "x.png", null) }.exceptionOrNull() }
        t.start()
        t.join()
        assertTrue(error!!.message!!.startsWith("main thread"))
    }
}
