/*
 * Checks how the main fragment routes the results of activities it starts for a result. It covers
 * per-request callbacks of the landscape organizer, ActivityResultController's resultEvent, the
 * window's landscapeSignal bus, and the runtime permission request. answer() stands in for the
 * system by returning a result to the oldest pending start. Each call must therefore match one
 * pending start, in start order.
 */
package app.menu

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import app.main.MainFragment
import callback.IntentResultCallback
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import testing.AppRun
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
class ActivityResultTest {
    private lateinit var run: AppRun
    private lateinit var fragment: MainFragment

    @Before
    fun setUp() {
        run = AppRun.start()
        fragment = run.activity.mainFragment
    }

    @After
    fun tearDown() = run.end()

    /** Answers the screen the app started last, as the system does. */
    private fun answer(resultCode: Int, data: Intent?): Intent {
        // Takes the next pending start-for-result, delivers the result to it, and idles so
        // callbacks have run before the asserts.
        val started = shadowOf(run.activity).nextStartedActivityForResult.intent
        shadowOf(run.activity).receiveResult(started, resultCode, data)
        AppRun.idle()
        return started
    }

    @Test
    fun activityResults() {
        // The start's permission request and location search
        answer(Activity.RESULT_CANCELED, null)
        answer(Activity.RESULT_CANCELED, null)
        val picked = ArrayList<Intent>()
        fragment.landscapeOrganizerController.open(null, object : IntentResultCallback() {
            override fun onResult(intent: Intent) { picked.add(intent) }
        })
        // A RESULT_OK carrying a landscapeId reaches the callback with that intent; the picker
        // must have been started in selection mode.
        val picker = answer(Activity.RESULT_OK, Intent().putExtra("landscapeId", "com.yowindow.town"))
        assertEquals("yo.lib.mp.ui.ACTION_PICK_LANDSCAPE", picker.action)
        assertTrue(picker.getBooleanExtra("extra_landscape_selection_mode", false))
        // The per-code listener stays: a cancelled picker answers an empty intent
        fragment.landscapeOrganizerController.open(null, object : IntentResultCallback() {
            override fun onResult(intent: Intent) { picked.add(intent) }
        })
        // Even a cancel reaches the callback, with an intent that has no extras, which is why
        // picked[1].extras is null.
        answer(Activity.RESULT_CANCELED, null)
        // An open without a callback replaces it, so the earlier callback does not fire again
        fragment.openLandscapeCatalog()
        answer(Activity.RESULT_CANCELED, null)
        // Two entries: the town from the first open and the empty intent from the cancel; the
        // catalog's cancel added none.
        assertEquals(2, picked.size)
        assertEquals("com.yowindow.town", picked[0].getStringExtra("landscapeId"))
        assertNull(picked[1].extras)

        val events = ArrayList<ActivityResultController.ActivityResult>()
        var bus = 0
        fragment.activityResultController.resultEvent.add { events.add(it) }
        fragment.win.landscapeSignal.add { bus++ }
        fragment.win.actionController.onOpenSettings!!.invoke()
        answer(Activity.RESULT_OK, null)
        assertTrue(events.single().success)
        // resultEvent listeners drop after each result; the bus stays
        fragment.openWeatherSettings()
        answer(Activity.RESULT_OK, null)
        assertEquals(1, events.size)
        // Two results have arrived, from settings and from weather settings, so the bus counted
        // both while resultEvent recorded only the first.
        assertEquals(2, bus)

        // The offer screen is started for a result in the normal-screen category with saleMode
        // set; it is inspected here, not answered.
        fragment.win.actionController.onOpenSale!!.invoke()
        val offer = shadowOf(run.activity).nextStartedActivityForResult.intent
        assertEquals("yo.lib.mp.ui.ACTION_SHOW_FULL_VERSION_OFFER", offer.action)
        assertTrue(offer.hasCategory("yo.lib.mp.ui.category.NORMAL_SCREEN") && offer.getBooleanExtra("saleMode", false))
    }

    @Test
    fun permissions() {
        // DeferredMainTask's location permission request
        val permissions = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Launch-time starts come before this request, so the pending starts are scanned until the
        // permission action appears.
        val request = generateSequence { shadowOf(run.activity).nextStartedActivityForResult }.map { it.intent }
            .first { it.action == "android.content.pm.action.REQUEST_PERMISSIONS" }
        var changes = 0
        YoModel.locationManager.onChange.add { changes++ }
        // The permission is granted in the shadow app before the result is delivered, so later
        // checks find it held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        // The result carries the platform's names and grant-results extras; delivering it changes
        // the location manager exactly once.
        shadowOf(run.activity).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(PackageManager.PERMISSION_GRANTED)))
        assertEquals(1, changes)
        // Held permissions are answered at once
        var answer: IntArray? = null
        // With the permission held, the callback runs inside checkPermissions, so answer is set
        // without idling.
        fragment.checkPermissions(permissions) { answer = it }
        assertArrayEquals(intArrayOf(PackageManager.PERMISSION_GRANTED), answer)
    }
}
