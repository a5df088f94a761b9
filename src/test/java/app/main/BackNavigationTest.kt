/*
 * Checks that the main fragment's location history behaves as a back stack. Each selection pushes
 * an entry, back returns to the previous location, and back from the first entry finishes the
 * activity. setUp starts from #home with gn:300 as the fixed home and launches with an intent
 * naming gn:100, so the stack opens as #home, then gn:100.
 */
package app.main

import android.content.Intent
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.AppRun
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.*

@RunWith(RobolectricTestRunner::class)
class BackNavigationTest {
    private val lm = YoModel.locationManager
    private lateinit var run: AppRun
    private lateinit var fragment: MainFragment

    @Before
    fun setUp() {
        listOf("gn:100", "gn:200", "gn:300").forEach { LocationInfoCollection.put(LocationInfo(it)) }
        lm.selectLocation("#home", true)
        lm.fixedHomeId = "gn:300"
        run = AppRun.start(Intent(Intent.ACTION_MAIN).putExtra("locationId", "gn:100"))
        fragment = run.activity.mainFragment
    }

    @After
    fun tearDown() = run.end()

    // Returns the selected id only after the back press and an idle looper, so each call reads the
    // state that press produced.
    private fun back(): String {
        run.activity.onBackPressed()
        AppRun.idle()
        return lm.selectedId
    }

    @Test
    fun backNavigation() {
        assertEquals("gn:100", lm.selectedId)
        // The fragment's location follows the intent's location
        assertEquals("gn:100", fragment.location.id)
        fragment.win.selectLocation("gn:200", true)
        // The repeated gn:200 leaves a single entry. Back therefore goes from gn:300 to gn:200 and
        // then straight to gn:100, giving the order gn:200, gn:100, #home, finish.
        fragment.win.selectLocation("gn:200", true)
        fragment.win.selectLocation("gn:300", true)
        assertEquals("gn:200", back())
        assertEquals("gn:100", back())
        assertEquals("#home", back())
        assertFalse(run.activity.isFinishing)
        back()
        assertTrue(run.activity.isFinishing)
    }

    @Test
    fun newIntentResetsBackStack() {
        fragment.win.selectLocation("gn:200", true)
        // The new intent drops the gn:200 entry pushed before it, so a single back reaches #home.
        run.controller.newIntent(Intent(Intent.ACTION_MAIN).putExtra("locationId", "gn:300"))
        AppRun.idle()
        assertEquals("gn:300", lm.selectedId)
        assertEquals("#home", back())
    }
}
