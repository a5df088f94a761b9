/*
 * Tests the overflow menu that the menu key opens. It checks the items and their order, what each
 * item starts, the header buttons, and how the menu survives configuration changes. It also checks
 * how license state, remote config, debug mode and the location's country change which items
 * appear. setUp stores a US location, selects it and clears activities started during launch, so
 * started() sees only what a click opens. Items are clicked by itemId, looked up in the adapter.
 */
package app.main

import android.content.res.Configuration
import android.view.KeyEvent
import android.widget.*
import app.menu.MenuItem
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import testing.AppRun
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.*
import yo.lib.mp.model.options.DebugOptions

@RunWith(RobolectricTestRunner::class)
class OverflowMenuTest {
    /**
     * The US country id shows the radar item with no remote flag; the tests change it, or select a
     * location without it, to check the other cases.
     */
    private val info = LocationInfo("gn:100").also { it.countryId = "us" }
    private lateinit var run: AppRun

    @Before
    fun setUp() {
        LocationInfoCollection.put(info)
        YoModel.locationManager.selectLocation("gn:100", true)
        run = AppRun.start()
        shadowOf(run.activity).clearNextStartedActivities()
    }

    @After
    fun tearDown() = run.end()

    private fun open(): PopupWindow {
        // Only the key-up of KEYCODE_MENU is sent; the menu then appears as the app's latest
        // PopupWindow.
        run.activity.onKeyUp(KeyEvent.KEYCODE_MENU, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU))
        AppRun.idle()
        return shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
    }

    private fun list(popup: PopupWindow) = popup.contentView.findViewById<ListView>(R.id.overflow_menu_list)

    /**
     * Reads every adapter entry as a MenuItem, the separator included.
     */
    private fun items(popup: PopupWindow) = list(popup).adapter.let { a -> (0 until a.count).map { a.getItem(it) as MenuItem } }

    private fun click(id: Int): PopupWindow {
        val popup = open()
        // performItemClick takes an adapter position, so the position is found from the itemId,
        // and the tests survive a reordered menu.
        list(popup).performItemClick(null, items(popup).indexOfFirst { it.itemId == id }, 0)
        AppRun.idle()
        return popup
    }

    private fun started() = shadowOf(run.activity).nextStartedActivity

    private fun rotate(qualifiers: String) {
        RuntimeEnvironment.setQualifiers(qualifiers)
        run.controller.configurationChange(Configuration(RuntimeEnvironment.getApplication().resources.configuration))
    }

    @Test
    fun overflowMenu() {
        val popup = open()
        val items = items(popup)
        assertEquals(listOf("Landscape", "Weather", "Radar", "Settings", "separator", "Share", "Set As Wallpaper", "Rate YoWindow", "Problem?"),
            items.take(9).map { it.label })
        // The tenth item's key depends on license state, so any of the four offer texts passes.
        assertTrue(items[9].key in listOf("No limits!", "Remove limitations", "Remove ads", "Get Full Version"))
        // Position 2 is Radar, and its view must carry a start drawable.
        assertNotNull((list(popup).adapter.getView(2, null, list(popup)) as TextView).compoundDrawablesRelative[0])
        popup.dismiss()

        // Radar closes the menu and opens the radar page with the selected location id in the
        // query.
        assertFalse(click(12).isShowing)
        assertEquals("http://localhost/radar?location_id=gn:100", started().dataString)
        // Each pair is an itemId and the action that its click must start; click() reopens the
        // menu every time.
        for ((id, action) in listOf(1 to "yo.lib.mp.ui.ACTION_SETTINGS", 11 to "yo.lib.mp.ui.ACTION_WEATHER_SETTINGS",
                17 to "yo.lib.mp.ui.ACTION_PICK_LANDSCAPE", 20 to "android.intent.action.VIEW",
                5 to "android.service.wallpaper.CHANGE_LIVE_WALLPAPER", 18 to "yo.lib.mp.ui.ACTION_SHOW_FULL_VERSION_OFFER")) {
            click(id)
            assertEquals(action, started().action)
        }
        // Rate opens the store page and leaves the menu open
        assertTrue(click(10).isShowing)
        assertEquals("market://details?id=yo.app", started().dataString)
    }

    @Test
    fun buttonsAndRotation() {
        val weather = YoModel.locationManager.weather.current
        val count = weather.loadRequestCount
        // Refresh adds exactly one load request to the current weather.
        open().contentView.findViewById<android.view.View>(R.id.refresh).performClick()
        assertEquals(count + 1, weather.loadRequestCount)
        open().contentView.findViewById<android.view.View>(R.id.alarm).performClick()
        assertEquals("yo.host.ui.alarm.AlarmListActivity", started().component!!.className)
        val popup = open()
        // The surprise button closes the menu before showing its own dialog, which is dismissed
        // before the rotations.
        popup.contentView.findViewById<android.view.View>(R.id.surprise).performClick()
        assertFalse(popup.isShowing)
        assertTrue(AppRun.texts(AppRun.dialog()!!.window!!.decorView).contains("Play again?"))
        AppRun.dialog()!!.dismiss()

        // A night-mode change keeps the menu open, while changing the orientation back closes it.
        rotate("+land")
        val again = open()
        rotate("+night")
        assertTrue(again.isShowing)
        rotate("port")
        assertFalse(again.isShowing)
    }

    @Test
    fun itemRules() {
        // Sale mode relabels item 18 and highlights it.
        YoModel.licenseManager.isSaleMode = true
        var popup = open()
        val sale = items(popup).first { it.itemId == 18 }
        assertEquals("Sale! 30% off", sale.label)
        assertTrue(sale.highlighted)
        popup.dismiss()

        // Trial with debug mode puts items 101 and 102 first and drops the offer item 18. Under
        // country jp, the radar flag restores item 12 labelled "Map", and the remote text gives
        // item 16 kind 2.
        YoModel.licenseManager.isTrial = true
        DebugOptions.isDebugMode = true
        info.countryId = "jp"
        YoModel.remoteConfig.set("foreca_radar_enabled", true)
        YoModel.remoteConfig.set("overflow_notification_text", "News")
        popup = open()
        var ids = items(popup).map { it.itemId }
        assertEquals(listOf(101, 102), ids.take(2))
        assertFalse(18 in ids)
        assertEquals("Map", items(popup).first { it.itemId == 12 }.label)
        assertEquals(2, items(popup).first { it.itemId == 16 }.kind)
        popup.dismiss()

        // Paid, outside the USA with the radar flag off: no radar, no ad notification
        YoModel.remoteConfig.set("foreca_radar_enabled", false)
        YoModel.licenseManager.isUnlimitedSubscribed = true
        ids = items(open()).map { it.itemId }
        assertFalse(12 in ids || 16 in ids)

        // A new mode builds the items for that mode: Locations on a tablet in mode 2
        RuntimeEnvironment.setQualifiers("sw600dp")
        val builder = app.menu.MainMenuBuilder().also { it.locationInfo = info }
        builder.setMode(2)
        assertTrue(builder.items.any { it.itemId == 21 })
    }

    @Test
    fun detachBeforeAttachTaskRunsLeavesWeatherUnwatched() {
        // A detach arriving before the task queued by attach has run must keep that task from
        // adding a listener to momentModel.onChange. The count after the idle therefore equals the
        // count taken after the first detach.
        val controller = run.activity.mainFragment!!.overflowMenuController
        val changes = run.activity.mainFragment!!.win.model.momentModel.onChange
        controller.detach()
        val count = changes.size()
        controller.attach()
        controller.detach()
        AppRun.idle()
        assertEquals(count, changes.size())
    }

    @Test
    fun menuFollowsLocation() {
        fun hasRadar() = open().let { popup -> items(popup).any { it.itemId == 12 }.also { popup.dismiss() } }
        // Selecting through the back stack changes the location the menu is built for, so radar
        // follows it: gn:200 has no country, gn:100 is US.
        val backStack = run.activity.mainFragment!!.backStackController
        // A location the model holds no info for: the menu opens, built for a location with no country
        backStack.select("gn:200")
        assertFalse(hasRadar())
        backStack.select("gn:100")
        assertTrue(hasRadar())
    }
}
