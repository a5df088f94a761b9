/*
 * Checks that selecting a location publishes an app-index document and a running user action for
 * its weather page, through a Robolectric run of the main screen. Two locations are stored in
 * LocationInfoCollection and the first is selected before AppRun.start, so the start itself must
 * index it. Later selections go through the main window. After the activity stops, the running
 * action must end, and a selection applied through the model alone must not start a new one.
 */
package app.main

import com.google.firebase.appindexing.FirebaseAppIndex
import com.google.firebase.appindexing.FirebaseUserActions
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import testing.AppRun
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.*

@RunWith(RobolectricTestRunner::class)
class AppIndexerTest {
    @Test
    fun appIndexing() {
        // Names are stored before the run because the indexed title is "Weather " plus the name:
        // gn:100 becomes "Weather Alpha".
        listOf("gn:100" to "Alpha", "gn:200" to "Beta").forEach { (id, name) ->
            LocationInfoCollection.put(LocationInfo(id).also { it.name = name })
        }
        YoModel.locationManager.selectLocation("gn:100", true)
        val run = AppRun.start()
        val index = FirebaseAppIndex.getInstance(RuntimeEnvironment.getApplication())
        val actions = FirebaseUserActions.getInstance(RuntimeEnvironment.getApplication())
        // Document keys are this prefix plus the raw location id, so gn:200 is looked up at
        // location_id=gn:200.
        val url = "http://localhost/weather.php?location_id="
        assertEquals("Weather Alpha", index.documents[url + "gn:100"]!!.name)

        run.activity.mainFragment.win.selectLocation("gn:200", false)
        assertEquals("Weather Beta", index.documents[url + "gn:200"]!!.name)
        assertEquals(listOf("Weather Beta"), actions.runningActions.map { it.name })

        // A location without info is skipped; home indexes the plain weather page
        run.activity.mainFragment.win.selectLocation("gn:999", false)
        // Still two documents, those of gn:100 and gn:200.
        assertEquals(2, index.documents.size)
        run.activity.mainFragment.win.selectLocation("#home", false)
        assertEquals("Weather", index.documents["http://localhost/weather.php"]!!.name)

        run.controller.pause().stop()
        assertEquals(0, actions.runningActions.size)
        // This selection goes through the model, not the window, and is applied after the stop, so
        // no action may run afterwards.
        YoModel.locationManager.selectLocation("gn:100", true)
        YoModel.locationManager.apply()
        assertEquals(0, actions.runningActions.size)
    }
}
