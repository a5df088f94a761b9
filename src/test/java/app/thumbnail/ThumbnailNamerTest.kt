/*
 * Checks the thumbnail file names ThumbnailNamer derives from a landscape's id and local path,
 * each ending in .thumb_new2, and the hex encoding used for them.
 */
package app.thumbnail

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.AppRun
import yo.lib.mp.model.landscape.LandscapeInfo

@RunWith(RobolectricTestRunner::class)
class ThumbnailNamerTest {
    private fun name(id: String, path: String? = null): String {
        val info = LandscapeInfo(id)
        info.localPath = path
        return ThumbnailNamer.thumbnailFileName(info)
    }

    @Before
    fun setUp() {
        AppRun.start()
    }

    @Test
    fun thumbnailNamer() {
        // With a local path, the file name without its extension is used.
        assertEquals("village.thumb_new2", name("village", "/data/landscapes/village.yla"))
        val uri = "content://com.android.providers.downloads.documents/document/42"
        // Downloads ids use the URI's hashCode in decimal, with each character written as its char
        // code in hex; a hash of -12 would give 2d3132.
        val hash = uri.hashCode().toString().map { "%x".format(it.code) }.joinToString("")
        assertEquals("downloads_$hash.thumb_new2", name(uri))
        assertEquals("6d7920706963.thumb_new2", name("content://other.app/files/my%20pic"))
        // A local path wins over a content id.
        assertEquals("photo.thumb_new2", name("content://other.app/x", "/sdcard/photo.jpg"))
    }

    @Test
    fun hexEncodingAndMissingNames() {
        // The expected text is the UTF-8 bytes of é and the newline in hex without zero padding,
        // so the newline gives a single digit.
        assertEquals("c3a9a", ThumbnailNamer.hexEncode("é\n"))
        assertThrows(IllegalStateException::class.java) { name("content://other.app") }
        // A content URI with no path, or a plain id with no local path, has no name and throws.
        assertThrows(IllegalStateException::class.java) { name("village") }
    }
}
