/*
 * Tests how ActivityInputParser turns activity intents into a selected location, a date, a content
 * URI and the live and home-only flags. A VIEW intent may carry JSON with a geoname_id, a weather
 * URL with location_id, or a content or file URI; MAIN intents carry extras. Rejected input shows
 * an "Error" dialog and leaves the fragment's inputParser null. tearDown clears the fixed home and
 * closes every activity, because both live outside a single test.
 */
package app.main

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.AppRun
import time.TimeUtils
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
class ActivityInputParserTest {
    private val locations get() = YoModel.getLocationManager()

    private fun view(data: String) = Intent(Intent.ACTION_VIEW, Uri.parse(data))

    private fun dialogTexts(): List<String> = AppRun.texts(AppRun.dialog()!!.window!!.decorView)

    @After
    fun tearDown() {
        locations.fixedHomeId = null
        AppRun.closeAll()
    }

    @Test
    fun intentInput() {
        // The JSON's bare geoname id is selected with a "gn:" prefix.
        val run = AppRun.start(view("{\"geoname_id\":\"2643743\"}"))
        val fragment = run.activity.mainFragment!!
        assertEquals("gn:2643743", locations.selectedId)
        run.controller.newIntent(view("http://localhost/weather?location_id=gn:5128581").putExtra("date", "2024-05-01"))
        AppRun.idle()
        assertEquals("gn:5128581", locations.selectedId)
        assertEquals(TimeUtils.parseDate("2024-05-01"), fragment.inputParser!!.date)
        // A new intent's day applies to the moment of the ready window
        val local = fragment.win.model.momentModel.moment.getLocalTimeMillis()
        // Flooring the local time to a whole day: for 2024-05-01 08:00, local % 86 400 000 removes
        // the 8 hours and leaves the parsed date.
        assertEquals(TimeUtils.parseDate("2024-05-01"), local - local % 86_400_000)
        // An id without the "gn:" prefix is refused with a dialog naming the id, and the current
        // selection is kept.
        run.controller.newIntent(Intent(Intent.ACTION_MAIN).putExtra("locationId", "2643743"))
        AppRun.idle()
        assertTrue(dialogTexts().containsAll(listOf("Error", "gn missing, id=2643743")))
        (AppRun.dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppRun.idle()
        assertNull(AppRun.dialog())
        assertEquals("gn:5128581", locations.selectedId)
        run.controller.newIntent(Intent(Intent.ACTION_MAIN).putExtra("locationId", "gn:2643743"))
        AppRun.idle()
        assertEquals("gn:2643743", locations.selectedId)
    }

    @Test
    fun inputRules() {
        val run = AppRun.start()
        val fragment = run.activity.mainFragment!!
        // Returns the parser the fragment holds after the new intent, or null when the input was
        // refused.
        fun parse(intent: Intent): ActivityInputParser? {
            run.controller.newIntent(intent)
            AppRun.idle()
            return fragment.inputParser
        }
        assertNull(parse(view("http://localhost/weather?location_id=5128581")))
        assertTrue(dialogTexts().contains("gn missing, id=5128581"))
        // Only landscape files (.yla, .ywlj) become a contentUri; other content URIs cannot be
        // opened. An https .yla link gives no contentUri.
        assertNull(parse(view("content://files/report.txt")))
        assertTrue(dialogTexts().contains("Can not open uri"))
        assertNull(parse(Intent(Intent.ACTION_MAIN).putExtra("date", "24/07/2024")))
        assertTrue(dialogTexts().let { "Error" in it && it.any { text -> "'24/07/2024' could not be parsed" in text } })
        assertEquals("content://files/alps.yla", parse(view("content://files/alps.yla"))!!.contentUri.toString())
        assertEquals("file:///sdcard/alps.ywlj", parse(view("file:///sdcard/alps.ywlj"))!!.contentUri.toString())
        parse(view("https://localhost/alps.yla"))!!.let {
            assertNull(it.contentUri)
            assertFalse(it.homeOnly)
        }
        locations.fixedHomeId = "gn:2643743"
        // With the home fixed, the rain notification category turns the home id into "#home";
        // without the category the id stays as given.
        assertEquals("#home", parse(Intent(Intent.ACTION_MAIN).putExtra("locationId", "gn:2643743").addCategory("rain_notification"))!!.locationId)
        assertEquals("gn:2643743", parse(Intent(Intent.ACTION_MAIN).putExtra("locationId", "gn:2643743"))!!.locationId)
        // The live flag with "#home" sets homeOnly; a time or a widget origin alone does not.
        parse(Intent(Intent.ACTION_MAIN).putExtra("live", true).putExtra("locationId", "#home"))!!.let {
            assertTrue(it.live && it.homeOnly)
        }
        assertFalse(parse(Intent(Intent.ACTION_MAIN).putExtra("time", "2024-05-01T08:00:00"))!!.homeOnly)
        assertFalse(parse(Intent(Intent.ACTION_MAIN).putExtra("origin", "widget"))!!.homeOnly)
    }
}
