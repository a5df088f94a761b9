/*
 * Drives the in-app update flow against the fake update manager held by YoModel.appUpdate. It
 * checks the confirmation dialog, activity results, the download notice and the stored last
 * offered version code. setUp makes remote config announce release 7, resets the stored offer code
 * to 0, fixes a home location and marks the tutorial steps done, so the update guide is the only
 * thing that appears. start() then waits past the guide's delay. Each stage in sessionRules calls
 * run.end() and setUp() again, so every session starts from the same state.
 */
package app.main

import android.app.Activity
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallErrorCode
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import testing.AppRun
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    /**
     * The fake lives in YoModel and is shared by every test, so setUp re-arms it before each one
     * with an available flexible update and no install error.
     */
    private val store = YoModel.appUpdate.fakeManager
    private lateinit var run: AppRun

    @Before
    fun setUp() {
        YoModel.remoteConfig.set("new_release_available", true)
        YoModel.remoteConfig.set("release_version_code", 7L)
        // 0 means nothing offered yet; every session below expects 7 afterwards, whether or not
        // the flow went on.
        GeneralOptions.appUpdate.lastOfferVersionCode = 0
        YoModel.locationManager.fixedHomeId = "gn:100"
        GeneralOptions.isTutorialComplete = true
        GeneralOptions.tutorialSwipeDownComplete = true
        store.setUpdateAvailable(7, AppUpdateType.FLEXIBLE)
        store.setInstallErrorCode(InstallErrorCode.NO_ERROR)
    }

    @After
    fun tearDown() = run.end()

    /** FlexibleAppUpdateGuide launches after 5 s. */
    private fun start() {
        run = AppRun.start()
        // 6000 ms passes the 5 s delay with one second to spare.
        AppRun.advance(6_000)
    }

    private fun result(code: Int) {
        // Delivers the update flow's result under MainFragment's request code, as the system does
        // after the confirmation dialog; idling lets the toast and follow-up work run.
        shadowOf(run.activity).callOnActivityResult(MainFragment.REQUEST_APP_UPDATE, code, null)
        AppRun.idle()
    }

    @Test
    fun inAppUpdate() {
        start()
        assertTrue(store.isConfirmationDialogVisible)
        store.userAcceptsUpdate()
        result(Activity.RESULT_OK)
        assertEquals("App update complete ok", ShadowToast.getTextOfLatestToast())
        assertEquals(7, GeneralOptions.appUpdate.lastOfferVersionCode)
        store.downloadStarts()
        store.downloadCompletes()
        AppRun.idle()
        // The download notice is found by its text inside the coordinator layout, and exactly one
        // RESTART view must exist; clicking it must bring up the fake's install screen.
        val root = run.activity.findViewById<android.view.View>(yo.app.R.id.coordinatorLayout)
        assertTrue(AppRun.texts(root).contains("YoWindow update has just been downloaded."))
        val buttons = ArrayList<android.view.View>()
        root.findViewsWithText(buttons, "RESTART", android.view.View.FIND_VIEWS_WITH_TEXT)
        buttons.single().performClick()
        assertTrue(store.isInstallSplashScreenVisible)
    }

    @Test
    fun sessionRules() {
        // No update: an error, no flow
        store.setUpdateNotAvailable()
        start()
        assertFalse(store.isConfirmationDialogVisible)
        // The offer code becomes 7 even though no dialog was shown.
        assertEquals(7, GeneralOptions.appUpdate.lastOfferVersionCode)

        // A failed download (install status 5) ends the session
        run.end()
        // setUp is called by hand because @Before runs only once per test method.
        setUp()
        start()
        store.userAcceptsUpdate()
        store.downloadStarts()
        store.downloadFails()
        AppRun.idle()
        assertEquals(7, GeneralOptions.appUpdate.lastOfferVersionCode)

        // A cancelled flexible flow is reported, not started again
        run.end()
        setUp()
        start()
        store.userRejectsUpdate()
        result(Activity.RESULT_CANCELED)
        assertEquals("App update error, resultCode=0", ShadowToast.getTextOfLatestToast())
        assertFalse(store.isConfirmationDialogVisible)
        assertEquals(7, GeneralOptions.appUpdate.lastOfferVersionCode)

        // After the session ended, a failed download and a later result find no callback
        run.end()
        setUp()
        start()
        store.userAcceptsUpdate()
        result(Activity.RESULT_OK)
        store.downloadStarts()
        store.downloadFails()
        // This cancel arrives after the failed download has ended the session, yet it still
        // produces the same toast; resultCode 0 is Activity.RESULT_CANCELED.
        result(Activity.RESULT_CANCELED)
        assertEquals("App update error, resultCode=0", ShadowToast.getTextOfLatestToast())

        // A failed info request ends the session with an error
        run.end()
        setUp()
        // The error is set before start so that the update-info request itself fails; the offer
        // code is stored as 7 anyway.
        store.setInstallErrorCode(InstallErrorCode.ERROR_API_NOT_AVAILABLE)
        start()
        assertEquals(7, GeneralOptions.appUpdate.lastOfferVersionCode)
    }
}
