/*
 * Drives the host window's action-controller callbacks under Robolectric and checks what each one
 * visibly does: the intent it starts, the orientation it requests, the dialog text it shows, or
 * the value it passes back. Each callback is a nullable function property invoked with !!, so a
 * callback the window leaves unset fails the test. The phone tests reach the window through the
 * main fragment. The TV test switches the UI mode to television first, so the activity hosts a
 * TvFragment instead.
 */
package app

import android.app.UiModeManager
import android.app.WallpaperManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.view.View
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import app.view.main.AndroidHostWindow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.RsError
import testing.AppRun
import window.IntCallback
import yo.app.R
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.tv.TvFragment

@RunWith(RobolectricTestRunner::class)
class YoWindowTest {
    private lateinit var run: AppRun
    private lateinit var win: AndroidHostWindow
    private val actions get() = win.actionController

    /**
     * Starts the activity and keeps its run and window for the helpers; the phone tests call it
     * first.
     */
    private fun start() {
        run = AppRun.start()
        win = run.activity.mainFragment!!.win
    }

    /**
     * Takes the next intent the activity started, or null when there is none, so each check sees
     * only the intent from the action just invoked.
     */
    private fun started(): Intent? = shadowOf(run.activity).nextStartedActivity

    /**
     * Returns the texts of the views in the dialog now showing; fails if no dialog is open.
     */
    private fun dialogTexts(): List<String> = AppRun.texts(AppRun.dialog()!!.window!!.decorView)

    @After
    fun tearDown() = AppRun.closeAll()

    @Test
    fun windowActions() {
        start()
        // Drops intents queued during start-up, so started() returns only those from the actions
        // below.
        shadowOf(run.activity).clearNextStartedActivities()
        // A selected location gives the details, radar and share actions an id to carry.
        YoModel.getLocationManager().selectLocation("gn:2643743", true)
        actions.onOpenSettings!!()
        assertEquals("yo.lib.mp.ui.ACTION_SETTINGS", started()!!.action)
        actions.onOpenLocations!!()
        assertEquals("yo.lib.mp.ui.ACTION_LOCATIONS", started()!!.action)
        actions.onOpenWeatherDetails!!()
        assertEquals("gn:2643743", started()!!.getStringExtra("resolvedLocationId"))
        actions.onOpenRadar!!()
        assertEquals("http://localhost/radar?location_id=gn:2643743", started()!!.dataString)
        assertTrue(GeneralOptions.wasFeatureSeen("radar"))
        actions.onShare!!()
        val shared = started()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("http://localhost/weather.php?location_id=gn:2643743", shared.getStringExtra(Intent.EXTRA_TEXT))
        actions.onOpenSale!!()
        assertEquals("yo.lib.mp.ui.ACTION_SHOW_FULL_VERSION_OFFER", started()!!.action)
        actions.onOpenLandscapeOrganizer!!("seaside")
        assertEquals("yo.lib.mp.ui.ACTION_PICK_LANDSCAPE", started()!!.action)
        // The landscape selector reports false and starts no activity here.
        assertFalse(actions.onOpenLandscapeSelector!!())
        assertNull(started())
        actions.onLockPortraitOrientation!!()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, run.activity.requestedOrientation)
        actions.onUnlockOrientation!!()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, run.activity.requestedOrientation)
        actions.onShowMessage!!("Snow", "Roads closed")
        assertTrue(dialogTexts().containsAll(listOf("Snow", "Roads closed")))
        actions.onShowError!!(RsError("net", "No connection"))
        assertTrue(dialogTexts().containsAll(listOf("Error", "No connection")))
        actions.onShowHint!!("Swipe down")
        assertTrue(dialogTexts().containsAll(listOf("Idea", "Swipe down")))
        // Live wallpaper is reported available here. It is not available when the wallpaper
        // manager forbids setting wallpaper, nor when the store is AMAZON. The store is set back
        // to GOOGLE because YoModel outlives the test.
        assertTrue(actions.onCheckLiveWallpaperAvailable!!())
        shadowOf(WallpaperManager.getInstance(run.activity)).setIsSetWallpaperAllowed(false)
        assertFalse(actions.onCheckLiveWallpaperAvailable!!())
        shadowOf(WallpaperManager.getInstance(run.activity)).setIsSetWallpaperAllowed(true)
        YoModel.store = Store.AMAZON
        assertFalse(actions.onCheckLiveWallpaperAvailable!!())
        YoModel.store = Store.GOOGLE
    }

    @Test
    fun tvActions() {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        run = AppRun.start()
        val tv = run.activity.supportFragmentManager.findFragmentById(R.id.main_content) as TvFragment
        win = tv.win!!
        // On TV, opening the organizer adds the landscape to the fragment's playlist and selects
        // it. Two calls therefore list both in order, with the last one selected.
        actions.onOpenLandscapeOrganizer!!("seaside")
        actions.onOpenLandscapeOrganizer!!("forest")
        assertEquals(listOf("seaside", "forest"), tv.playlist)
        assertEquals("forest", tv.selectedLandscapeId)
        // The TV menu fragment is found once AppRun.idle has run the pending fragment transaction.
        actions.onOpenTvMenu!!()
        AppRun.idle()
        assertTrue(run.activity.supportFragmentManager.fragments.any { it is TvFragment.TvMenuFragment })
    }

    @Test
    fun eggHuntAndFootball() {
        start()
        // The egg hunt result dialog names a 7-day ad-free reward in its second text, and its
        // button closes it.
        actions.onEggHuntFinished!!()
        assertTrue(dialogTexts().containsAll(listOf("You have found all the eggs!")))
        assertTrue(dialogTexts()[1].endsWith("Your reward - No advertising for 7 days"))
        AppRun.dialog()!!.findViewById<View>(R.id.button).performClick()
        AppRun.idle()
        assertNull(AppRun.dialog())
        val eggHunt = win.glView.stage.landscapeView.landscape.eggHunt
        val restarts = eggHunt.restartCount
        // Confirming the replay dialog raises the hunt's restartCount by one.
        actions.onEggHuntRestart!!()
        assertTrue(dialogTexts().containsAll(listOf("Easter egg hunt", "Play again?")))
        (AppRun.dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppRun.idle()
        assertEquals(restarts + 1, eggHunt.restartCount)
        // The football dialog shows its title first and its message second.
        actions.onFootballWon!!()
        assertEquals("Football", dialogTexts()[0])
        assertTrue(dialogTexts()[1].startsWith("You won!"))
        (AppRun.dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppRun.idle()
        assertNull(AppRun.dialog())
    }

    @Test
    fun debugPickers() {
        start()
        // With debug mode on, picking item 3 and then item 0 in the precipitation picker ends with
        // mode snow, intensity heavy and error notProvided.
        DebugOptions.isDebugMode = true
        val precipitation = win.model.momentModel.weather.sky.precipitation
        for (position in listOf(3, 0)) {
            actions.onSelectPrecipitationIntensity!!()
            val list = AppRun.dialog()!!.findViewById<ListView>(R.id.list)
            list.performItemClick(null, position, position.toLong())
            AppRun.idle()
        }
        assertEquals("snow", precipitation.mode)
        assertEquals("heavy", precipitation.intensity)
        assertEquals("notProvided", precipitation.error)
        DebugOptions.isDebugMode = false
        // The parallax picker opens with position 2 checked. Clicking the first item passes -1 to
        // the callback and closes the dialog.
        var quality = 0
        actions.onSelectParallaxQuality!!(2, IntCallback { quality = it })
        val list = (AppRun.dialog() as android.app.AlertDialog).listView
        assertEquals(2, list.checkedItemPosition)
        list.performItemClick(null, 0, 0L)
        assertEquals(-1, quality)
        assertNull(AppRun.dialog())
    }
}
