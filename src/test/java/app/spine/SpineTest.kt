/*
 * Exercises spine skeleton loading and playback against the running renderer. Each test gets a
 * fresh app and a temporary folder holding a JSON skeleton, a one-line atlas and a 4x4 PNG written
 * by spineFiles, and loads them through SpineLoadTask, which load starts at once. The first test
 * checks that two loads of one path give separate skeletons sharing one texture. It then traces
 * animation timing and listener events, and whether rendering sets the shader's uMVMatrix. The
 * second test checks that a finished load serves later ones at once and that a missing path
 * cancels.
 */
package app.spine

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.spine.SpineAnimationStateListener
import testing.AppRun
import testing.waitFor
import view.AndroidGlView

@RunWith(RobolectricTestRunner::class)
class SpineTest {
    @get:Rule
    val dir = TemporaryFolder()
    private lateinit var glView: AndroidGlView
    private lateinit var path: String

    @Before
    fun setUp() {
        glView = AppRun.start().activity.mainFragment.win.glView
        path = spineFiles(dir.root, "man")
    }

    private fun load(path: String) = SpineLoadTask(glView.getRenderer(), path).also { it.start() }

    @Test
    fun spineLoadAndAnimate() {
        val first = load(path)
        val second = load(path)
        // The second task has not finished right after start, so its result comes through the
        // looper. waitFor drives it, and the first task, started earlier, is then read as finished
        // too.
        assertFalse(second.isFinished)
        waitFor { second.isFinished }
        val s = first.skeleton!!
        val copy = second.skeleton!!
        assertTrue(second.isSuccess)
        assertNotSame(s, copy)
        // The two skeleton objects are distinct but share one texture instance.
        assertSame(s.texture, copy.texture)
        val b = copy.getBounds(0)
        // The bounds for index 0 equal the x, y, width and height in SKEL's skeleton block.
        assertEquals(listOf(-20f, 0f, 40f, 120f), listOf(b.x, b.y, b.width, b.height))
        s.setColor(0x336699)
        assertEquals(0x336699, s.getColor())
        val events = mutableListOf<String>()
        s.animationState.setListener(object : SpineAnimationStateListener {
            override fun onStart(trackIndex: Int, animationName: String) { events += "start $animationName" }
            override fun onComplete(trackIndex: Int, animationName: String) { events += "complete $animationName" }
            override fun onEnd(trackIndex: Int, animationName: String) { events += "end $animationName" }
        })
        // Walk runs on track 0 at double speed, and wave follows it on the same track.
        val walk = s.playAnimation(0, "walk", true, false, speed = 2f)
        val wave = s.playAnimation(0, "wave", false, true)
        s.update(0.15f)
        // 0.15 s at speed 2 gives 0.3 of track time.
        assertEquals(0.3f, walk.trackTime, 1e-4f)
        s.update(0.15f)
        // Walk's keys end at 0.4, which it reaches after 0.05 s of this 0.15 s step, so wave has
        // run 0.1 s. This shows that wave starts when walk completes.
        assertEquals(0.1f, wave.trackTime, 1e-4f)
        s.update(0.4f)
        // 0.1 + 0.4 reaches wave's 0.5 duration.
        assertTrue(wave.isComplete)
        s.setTrackEmptyAnimation(0, false, 0.2f)
        // The list includes end wave, which is logged once setTrackEmptyAnimation clears the
        // track.
        assertEquals(listOf("start walk", "complete walk", "end walk", "start wave", "complete wave", "end wave"), events)
        copy.texture = null
        glView.getViewContext().addChild(copy)
        glView.getRenderer().renderFrame()
        // With its texture removed, rendering the copy leaves uMVMatrix unset on its shader, while
        // the textured original below gets it set.
        assertNull(copy.requireShader().getUniform("uMVMatrix"))
        glView.getViewContext().addChild(s)
        glView.getRenderer().renderFrame()
        assertNotNull(s.requireShader().getUniform("uMVMatrix"))
    }

    @Test
    fun cacheServesLaterTasksAndMissingFilesCancel() {
        val first = load(path)
        waitFor { first.isFinished }
        val later = load(path)
        // There is no waitFor here: a path already loaded makes the new task succeed as soon as it
        // starts.
        assertTrue(later.isSuccess)
        assertNotNull(later.skeleton)
        val missing = load(File(dir.root, "nobody").path)
        waitFor { missing.isFinished }
        // A path with no files ends cancelled rather than failed.
        assertTrue(missing.isCancelled)
        assertNull(missing.skeleton)
        // A repeat load of the missing path has no skeleton, even without waiting.
        assertNull(load(missing.path).skeleton)
    }

    companion object {
        /**
         * This is a minimal skeleton JSON with bounds -20, 0 and 40 by 120. Walk has keys at times
         * 0 and 0.4 and wave a key at 0.5, which sets the durations the animation test traces.
         */
        const val SKEL = """{"skeleton":{"x":-20,"y":0,"width":40,"height":120},"animations":{
            "walk":{"bones":{"root":{"translate":[{"time":0},{"time":0.4}]}}},
            "wave":{"slots":{"hand":{"attachment":[{"time":0.5}]}}}}}"""

        /** Writes name.atlas, name.skel and a 4x4 name.png; returns the path without extension. */
        fun spineFiles(dir: File, name: String, skel: String = SKEL): String {
            dir.mkdirs()
            File(dir, "$name.atlas").writeText("$name.png\nsize: 4,4\n")
            File(dir, "$name.skel").writeText(skel)
            javax.imageio.ImageIO.write(java.awt.image.BufferedImage(4, 4, 2), "png", File(dir, "$name.png"))
            return File(dir, name).path
        }
    }
}
