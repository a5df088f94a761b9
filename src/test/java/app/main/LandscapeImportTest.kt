/*
 * Checks importing landscape files opened through ACTION_VIEW. The file is copied under
 * filesDir/landscapes/imported and loaded without a progress indicator, using the copy's file URI
 * as its id. That id is stored on the geo location, and the landscape organizer is started
 * scrolled to it. Both file and content URIs are covered, along with a failed import and the
 * parsing of landscape share links by LandscapeUriParser.
 */
package app.main

import android.content.Intent
import android.net.Uri
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import testing.AppRun
import testing.waitFor
import yo.lib.mp.model.YoModel
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LandscapeImportTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Polls with waitFor until the fragment has issued a load request, then idles the looper so
     * follow-up work such as starting the organizer has run before the asserts.
     */
    private fun import(uri: Uri): MainFragment {
        val run = AppRun.start(Intent(Intent.ACTION_VIEW, uri))
        val fragment = run.activity.mainFragment
        waitFor(10) { fragment.lastLoadRequest != null }
        AppRun.idle()
        return fragment
    }

    @Test
    fun landscapeImport() {
        val file = File(app.cacheDir, "island.yla").also { it.writeText("island landscape") }
        val fragment = import(Uri.fromFile(file))
        val imported = File(app.filesDir, "landscapes/imported/island.yla")
        assertEquals("island landscape", imported.readText())
        // The id is the string form of the copy's URI under filesDir, not of the source file in
        // cacheDir.
        val id = Uri.fromFile(imported).toString()
        assertEquals(id, fragment.lastLoadRequest.landscapeId)
        assertFalse(fragment.lastLoadRequest.showProgress)
        assertEquals(id, YoModel.locationManager.geoLocationInfo.landscape)
        // PostImportListener opens the organizer at the new landscape
        val organizer = generateSequence { shadowOf(fragment.requireActivity()).nextStartedActivity }
            .first { it.action == "yo.lib.mp.ui.ACTION_PICK_LANDSCAPE" }
        assertEquals(id, organizer.getStringExtra("extra_scroll_to_landscape"))
        assertTrue(organizer.getBooleanExtra("extra_scroll_to_middle", false))

        val content = Uri.parse("content://yo.app.test/shared/ridge.yla")
        // Robolectric's resolver serves only registered streams, so the bytes for this content URI
        // are supplied here; the copy takes the last path segment, ridge.yla, as its name.
        shadowOf(app.contentResolver).registerInputStream(content, "ridge landscape".byteInputStream())
        val ridge = import(content)
        assertEquals("ridge landscape", File(app.filesDir, "landscapes/imported/ridge.yla").readText())
        // A failed import opens the organizer at its own URI, not at the landscape imported before
        val missing = Uri.parse("file:///missing/cliff.yla")
        val started = shadowOf(ridge.requireActivity())
        // Drains earlier starts so that the next started activity can only come from the failed
        // import.
        while (started.nextStartedActivity != null) continue
        ridge.handleIntent(Intent(Intent.ACTION_VIEW, missing))
        waitFor(10) { started.peekNextStartedActivity() != null }
        assertEquals(missing.toString(), started.nextStartedActivity.getStringExtra("extra_scroll_to_landscape"))
    }

    @Test
    fun landscapeUris() {
        // The #commento- fragment is split off: the URI keeps only scheme, host and path, and the
        // id is the text after the prefix, here ab12.
        val parsed = LandscapeUriParser("http://landscape.localhost/l/634#commento-ab12")
        assertEquals("http://landscape.localhost/l/634", parsed.uri)
        assertEquals("ab12", parsed.id)
        // A path holding a name instead of a number maps to a package-style landscape id, and a
        // link without the fragment throws IllegalStateException.
        assertEquals("com.yowindow.ocean", LandscapeUriParser("https://landscape.localhost/l/ocean#commento-7").uri)
        assertTrue(runCatching { LandscapeUriParser("http://landscape.localhost/l/634") }.exceptionOrNull() is IllegalStateException)
    }
}
