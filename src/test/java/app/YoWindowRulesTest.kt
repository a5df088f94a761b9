/*
 * Runs the main activity under Robolectric and checks host-window rules that depend on time,
 * settings and licence. These cover when weather is refreshed on entry, when splash ads show and
 * stamp their timestamps, how licence changes reach the weather controller, what destroying the
 * activity disposes, which upgrade steps run for an installed version, and how landscape selection
 * is validated. Clock.setFixedTime pins time so intervals can be stepped exactly. tearDown puts
 * back the global settings the tests change, because YoModel and Options outlive a single test.
 */
package app

import android.content.Intent
import android.net.Uri
import core.Clock
import features.LandscapeFeatures
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import app.view.main.AndroidHostWindow
import testing.AppRun
import yo.activity.MainActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.AdsSettings
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.Options

@RunWith(RobolectricTestRunner::class)
class YoWindowRulesTest {
    /**
     * Base time in epoch milliseconds; hour is one hour in milliseconds.
     */
    private val now = 1_700_000_000_000L
    private val hour = 3_600_000L
    private val weather get() = YoModel.getLocationManager().weather

    /**
     * Closes any running activity first, so each call builds a fresh window and runs its start-up
     * rules again.
     */
    private fun win(): AndroidHostWindow {
        AppRun.closeAll()
        return AppRun.start().activity.mainFragment!!.win
    }

    @After
    fun tearDown() {
        Clock.setFixedTime(null)
        // Puts back the entrance refresh timeout that weatherRefreshOnEntrance sets to -1.
        YoModel.remoteConfig.set("weather_download_on_user_entrance_timeout_ms_current", 15 * 60_000L)
        YoModel.ad.nativeSplashOwner.setAdLoaded(false)
        YoModel.licenseManager.canUnlockForPeople = false
        LandscapeFeatures.contentSupported = true
        AppRun.closeAll()
    }

    @Test
    fun weatherRefreshOnEntrance() {
        Clock.setFixedTime(now)
        // Current weather is 20 minutes old and the long-term forecast 30 minutes old. On entry
        // only current weather gets a load request, so its request time equals now while the
        // forecast's does not.
        weather.current.downloadGmt = now - hour / 3
        weather.forecast.downloadLongtermGmt = now - hour / 2
        win()
        assertEquals(now, weather.current.lastLoadRequestGmt)
        assertNotEquals(now, weather.forecast.lastLoadRequestGmt)
        AppRun.closeAll()
        Clock.setFixedTime(now + 60_000L)
        // A view intent for the weather page starts a run whose pause-stop-restart-resume cycles
        // count as entering again.
        val run = AppRun.start(Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/weather?location_id=gn:5128581")))
        // Re-entering 6 minutes after the last request makes none, while at 7 minutes a new
        // request is stamped with that time.
        for ((minutes, refreshed) in listOf(6 to now, 7 to now + 7 * 60_000L)) {
            Clock.setFixedTime(now + minutes * 60_000L)
            run.controller.pause().stop().restart().resume()
            assertEquals(refreshed, weather.current.lastLoadRequestGmt)
        }
        // A timeout of -1 turns entrance refresh off, so at 8 minutes the request time stays at
        // the 7-minute one.
        YoModel.remoteConfig.set("weather_download_on_user_entrance_timeout_ms_current", -1L)
        Clock.setFixedTime(now + 8 * 60_000L)
        run.controller.pause().stop().restart().resume()
        assertEquals(now + 7 * 60_000L, weather.current.lastLoadRequestGmt)
    }

    @Test
    fun splashAd() {
        Clock.setFixedTime(now)
        // With both timestamps zeroed, the first start shows one interstitial and stamps both the
        // display and buy-unlimited times with now.
        Options.setLong("ads.psi_display_timestamp", 0L)
        Options.setLong("ads.psi_buy_unlimited_timestamp", 0L)
        assertEquals(1, win().interstitialController!!.shownCount)
        assertEquals(now, AdsSettings.psiDisplayTimestamp)
        assertEquals(now, AdsSettings.psiBuyUnlimitedTimestamp)
        // One hour later no interstitial is shown.
        Clock.setFixedTime(now + hour)
        assertEquals(0, win().interstitialController!!.shownCount)
        Clock.setFixedTime(now + 7 * hour)
        // At 7 hours, a buy-unlimited stamp set just under an hour earlier still keeps the
        // interstitial off.
        Options.setLong("ads.psi_buy_unlimited_timestamp", now + 6 * hour + 1)
        assertEquals(0, win().interstitialController!!.shownCount)
        // With a native splash loaded, the native interstitial opens instead of the regular one
        // and moves the display stamp to 7 hours.
        YoModel.ad.nativeSplashOwner.setAdLoaded(true)
        val win = win()
        assertEquals(1, win.getNativeInterstitialController().openCount)
        assertEquals(0, win.interstitialController!!.shownCount)
        assertEquals(now + 7 * hour, AdsSettings.psiDisplayTimestamp)
        YoModel.ad.nativeSplashOwner.setAdLoaded(false)
        // When the licence manager can unlock for people, no interstitial shows. The display stamp
        // still moves to 14 hours, while the buy-unlimited stamp keeps its earlier value.
        YoModel.licenseManager.canUnlockForPeople = true
        Clock.setFixedTime(now + 14 * hour)
        assertEquals(0, win().interstitialController!!.shownCount)
        assertEquals(now + 14 * hour, AdsSettings.psiDisplayTimestamp)
        assertEquals(now + 6 * hour + 1, AdsSettings.psiBuyUnlimitedTimestamp)
    }

    @Test
    fun licenceChangeAndDispose() {
        val run = AppRun.start()
        val win = run.activity.mainFragment!!.win
        val weatherController = win.model.momentModel.weatherController
        // Without an unlimited subscription the weather controller is limited to 3 days.
        // Subscribing gives -1 and cancelling gives 3 again, each after AppRun.idle lets the
        // change propagate.
        assertEquals(3, weatherController.limitedDaysCount)
        YoModel.licenseManager.isUnlimitedSubscribed = true
        AppRun.idle()
        assertEquals(-1, weatherController.limitedDaysCount)
        YoModel.licenseManager.isUnlimitedSubscribed = false
        AppRun.idle()
        assertEquals(3, weatherController.limitedDaysCount)
        // Destroying the activity removes one listener from the licence manager's onChange. It
        // also clears the interstitial controller and disposes the GL view, the model and the
        // sound controller.
        val listeners = YoModel.licenseManager.onChange.size()
        run.controller.pause().stop().destroy()
        assertEquals(listeners - 1, YoModel.licenseManager.onChange.size())
        assertNull(win.interstitialController)
        assertTrue(win.glView.isDisposed && win.model.isDisposed && win.soundController.isDisposed)
    }

    @Test
    fun digestUpgrades() {
        val info = LocationInfo("gn:2643743").also { LocationInfoCollection.put(it) }
        // Each pass starts a window with a set install version code and reset flags. Below 535 the
        // location's server digest is cleared and the region upgrade runs; below 461 the photo
        // landscape upgrade also runs. So 460 runs both, 500 only the region step, and 600
        // neither.
        for (version in listOf(460, 500, 600)) {
            Options.setInt("install_version_code", version)
            GeneralOptions.werePhotoLandscapesUpgradedForYoWindow_2_4 = false
            GeneralOptions.wereRegionsUpgradedForYoWindow_2_7 = false
            info.serverInfo.digest = "d"
            win()
            assertEquals(version < 535, info.serverInfo.digest == null)
            assertEquals(version < 461, GeneralOptions.werePhotoLandscapesUpgradedForYoWindow_2_4)
            assertEquals(version < 535, GeneralOptions.wereRegionsUpgradedForYoWindow_2_7)
            // A second start with the same version leaves the digest as it is, so the upgrades do
            // not repeat.
            info.serverInfo.digest = "d"
            win()
            assertEquals("d", info.serverInfo.digest)
        }
    }

    @Test
    fun selectLandscape() {
        // The activity is only created and started here. Selecting a landscape right away throws
        // IllegalStateException, while after AppRun.idle the same kind of call goes through.
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).create().start()
        val win = controller.get().mainFragment!!.win
        assertThrows(IllegalStateException::class.java) { win.selectLandscape("seaside", false) }
        AppRun.idle()
        win.selectLandscape(null, false)
        // With content landscapes unsupported, a content URI id is rejected with
        // IllegalArgumentException.
        LandscapeFeatures.contentSupported = false
        assertThrows(IllegalArgumentException::class.java) { win.selectLandscape("content://files/alps.yla", false) }
        LandscapeFeatures.contentSupported = true
        // Passing true asks for a slide show. After idle, the landscape controller's last request
        // and the window's selected id are both seaside.
        win.selectLandscape("seaside", true)
        AppRun.idle()
        val request = win.glView.landscapeController.lastRequest
        assertEquals("seaside", request.landscapeId)
        assertTrue(win.glView.landscapeController.isSlideShow)
        assertEquals("seaside", win.selectedLandscapeId)
        controller.stop().destroy()
    }
}
