/*
 * Covers the main fragment's debug test controller. With debug switches on, a "Test" item heads
 * the overflow menu, and clicking it downloads a landscape from a local JDK HttpServer whose
 * address replaces YoModel.rootDomain. The controller's other calls are checked through the
 * intents they start: a store page, the organizer at a landing link with a comment id, a
 * scroll-to-middle landing, and the new landscapes guide. The server is stopped in finally, so a
 * failed assert does not leave it bound.
 */
package app.main

import android.view.KeyEvent
import android.widget.ListView
import app.menu.MenuItem
import com.sun.net.httpserver.HttpServer
import core.BuildFlags
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import testing.AppRun
import testing.waitFor
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.*
import yo.lib.mp.model.options.DebugOptions
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class TestControllerTest {
    @Test
    fun testController() {
        val paths = ArrayList<String>()
        // Port 0 takes a free port; the actual port is read back from server.address for the root
        // domain and the expected link.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            paths.add(ex.requestURI.path)
            val body = "landscape".toByteArray()
            // Only paths under /l/2468/ get 200, and all others get 404 with the same body, so a
            // success toast means the download used that path; every path is recorded for the
            // check below.
            ex.sendResponseHeaders(if (ex.requestURI.path.startsWith("/l/2468/")) 200 else 404, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            LocationInfoCollection.put(LocationInfo("gn:100"))
            YoModel.locationManager.selectLocation("gn:100", true)
            YoModel.rootDomain = "localhost:" + server.address.port
            DebugOptions.isDebugMode = true
            // Both debug switches are set before the run starts; with them on, the Test item is
            // expected at position 0.
            BuildFlags.isDebug = true
            val run = AppRun.start()
            shadowOf(run.activity).clearNextStartedActivities()
            run.activity.onKeyUp(KeyEvent.KEYCODE_MENU, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU))
            AppRun.idle()
            val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<ListView>(R.id.overflow_menu_list)
            assertEquals("Test", (list.adapter.getItem(0) as MenuItem).label)
            list.performItemClick(null, 0, 0)
            // The toast comes after the download finishes, so the test polls for it instead of
            // reading it at once.
            waitFor(10) { ShadowToast.getTextOfLatestToast() != null }
            assertEquals("downloadFinished: success=true", ShadowToast.getTextOfLatestToast())
            assertTrue(paths[0].startsWith("/l/2468/landscape.ywlj"))

            val tests = run.activity.mainFragment.testController
            val shadow = shadowOf(run.activity)
            tests.openApp()
            assertEquals("market://details?id=com.yowindow.ocean", shadow.nextStartedActivity.dataString)
            tests.openLandingLink()
            var organizer = shadow.nextStartedActivity
            assertEquals("yo.lib.mp.ui.ACTION_PICK_LANDSCAPE", organizer.action)
            // The landing link uses the landscape subdomain of the local root domain and keeps the
            // server's port.
            assertEquals("http://landscape.localhost:${server.address.port}/l/634", organizer.getStringExtra("extra_scroll_to_landscape"))
            // The comment id is passed on as an opaque extra and compared as-is.
            assertEquals("db1dd97f031ec47e51d863af21e2088dac75a7fa3ddedf03adb0da351f54d923", organizer.getStringExtra("extra_comment_id"))
            tests.openScrollLanding()
            organizer = shadow.nextStartedActivity
            assertTrue(organizer.getBooleanExtra("extra_scroll_to_middle", false))
            // Opening the scroll landing also marks a native window as open on the fragment.
            assertTrue(run.activity.mainFragment.isNativeWindowOpen)
            tests.showGuide()
            AppRun.idle()
            assertTrue(run.activity.mainFragment.win.tutorialManager.currentGuide is app.guide.NewLandscapesGuide)
        } finally {
            server.stop(0)
        }
    }
}
