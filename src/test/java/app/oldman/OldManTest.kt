/*
 * Drives one old-man landscape part end to end. Spine files for the character are written under
 * the activity's landscape/village2 folder, a one-edge navigation graph is installed and the part
 * is added to the live landscape. The test then reads the native skeleton state for that path. It
 * steps the main looper in 16 ms frames to watch the walk, the turn and the flipped walk, and taps
 * the character to change its skin.
 */
package app.oldman

import app.spine.SpineTest
import bridge.NativeBridge
import character.CharacterActor
import framebuffer.Vec2
import java.io.File
import navigation.NavGraph
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.RsMotionEvent
import testing.AppRun
import testing.waitFor

@RunWith(RobolectricTestRunner::class)
class OldManTest {
    @Test
    fun oldManWalksTurnsAndChangesSkin() {
        val run = AppRun.start()
        SpineTest.spineFiles(File(run.activity.filesDir, "landscape/village2"), "man", "binary skeleton")
        val stage = run.activity.mainFragment.win.glView.getStage()
        val nav = NavGraph()
        // A single edge from x 0 to x -60 at height 400 gives the character one leftward path,
        // which the -55 check below expects it to nearly finish.
        nav.addEdge(nav.addVertex(Vec2(0f, 400f)), nav.addVertex(Vec2(-60f, 400f)))
        val landscape = stage.getLandscapeView().getLandscape()
        landscape.navGraph = nav
        val part = OldManPart("village2", nav)
        landscape.addPart(part)
        waitFor { part.container.getChildren().any { it.name == "oldman" } }
        val man = part.container.getChildren().first { it.name == "oldman" } as CharacterActor
        // last() takes the skeleton most recently loaded for that path.
        val state = NativeBridge.getApi().findSkeletons("landscape/village2/man").last()
        assertEquals("holyday", state.skin)
        assertEquals("walk_normal", state.tracks[0]!!.name)
        val names = mutableListOf<String>()
        var minX = 0f
        // 600 frames of 16 ms is 9.6 s of looper time. A name is recorded only when it differs
        // from the previous one, so the list holds the sequence of track-0 animations.
        repeat(600) {
            AppRun.advance(16)
            val name = state.tracks[0]!!.name
            if (names.lastOrNull() != name) names += name
            minX = minOf(minX, man.worldX)
        }
        assertEquals(listOf("walk_normal", "rotation_normal_to_flip2", "walk_flip"), names.take(3))
        assertTrue(minX < -55f)
        assertTrue(state.renderCount > 0)
        repeat(2) {
            // The tap point is at local (0, 100) on the actor and is mapped to stage coordinates
            // on each pass, so it follows the actor.
            val p = man.localToGlobal(Point(0f, 100f))
            stage.dispatchMotion(RsMotionEvent(RsMotionEvent.DOWN, p.x, p.y))
            stage.dispatchMotion(RsMotionEvent(RsMotionEvent.UP, p.x, p.y))
        }
        // Two down-up pairs move the skin from holyday to naked_flowers.
        assertEquals("naked_flowers", state.skin)
    }
}
