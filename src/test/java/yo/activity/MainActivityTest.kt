/*
 * Starts the app from a shortcut intent carrying date and time extras and follows the window
 * through its lifecycle. The window is ready after setup, with one startup action run and the
 * moment set from the time extra. A pushed navigation entry handles back, the window is paused on
 * pause, and it is disposed after stop and destroy.
 */
package yo.activity

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.AppRun
import time.TimeUtils

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun start() {
        val intent = Intent("app.action.SHORTCUT").putExtra("date", "2024-05-01").putExtra("time", "2024-05-01T10:30:00")
        val run = AppRun.start(intent)
        val win = run.activity.mainFragment!!.win
        assertTrue(win.isInited && win.isReady && win.isActive && !win.isLoading)
        assertNotNull(win.uiAtlas)
        assertNotNull(win.glView.stage.landscapeView.landscape.info)
        assertEquals(1, win.glView.mainView.controller.startupActionCount)
        val moment = win.model.momentModel.moment
        assertEquals(TimeUtils.parseTime("2024-05-01T10:30:00"), moment.getLocalTimeMillis())
        var backs = 0
        win.navigation.push { backs++ }
        // The pushed callback consumes back, so the activity does not finish.
        run.activity.onBackPressed()
        assertEquals(1, backs)
        assertFalse(run.activity.isFinishing)
        run.controller.pause()
        assertTrue(win.isPaused)
        run.controller.stop().destroy()
        assertTrue(win.isDisposed && !win.isActive)
    }
}
