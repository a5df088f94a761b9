/*
 * Builds thumbnail file names for landscapes. A landscape with a local path uses that file's base
 * name. A content URL without a local path uses either its provider's name or a hex-encoded path
 * segment. Both kinds of name end in .thumb_new2.
 */
package app.thumbnail

import android.net.Uri

import yo.lib.mp.model.landscape.LandscapeInfo

import provider.ProviderInfo
import provider.ProviderRegistry
import rs.lib.mp.file.MpFile

object ThumbnailNamer {
    fun hexEncode(source: String): String {
        val sb = StringBuilder()
        val buffer = source.toByteArray(Charsets.UTF_8)
        val n = buffer.size
        for (i in 0 until n) {
            val b: Byte = buffer[i]
            // Each UTF-8 byte is printed in hex with no padding, so a byte below 16 gives a single
            // digit. For "A", byte 65 gives "41".
            sb.append(String.format("%x", b))
        }
        return sb.toString()
    }

    fun thumbnailFileName(info: LandscapeInfo): String {
        val path = info.localPath
        return if (path == null && LandscapeInfo.isContentUrl(info.id)) {
            val parsedUri = Uri.parse(info.id)
            val sb = StringBuilder()
            val providerInfo: ProviderInfo? = ProviderRegistry.findForUri(parsedUri.toString())
            if (providerInfo == null) {
                val lastPathSegment = checkNotNull(parsedUri.lastPathSegment)
                sb.append(hexEncode(lastPathSegment))
            } else {
                sb.append(providerInfo.getName())
                sb.append("_")
                // The hash covers the whole URI, so different URIs from one provider usually get
                // distinct names.
                sb.append(hexEncode(parsedUri.hashCode().toString()))
            }
            sb.append(".thumb_new2")
            sb.toString()
        } else {
            checkNotNull(path)
            val file = MpFile(path)
            file.getBaseName() + ".thumb_new2"
        }
    }
}
