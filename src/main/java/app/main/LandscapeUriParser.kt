/*
 * Turns a landscape URI string into an id and a normalized URI. The id comes from the URI
 * fragment, and the URI is rebuilt from scheme, authority and path only, which drops query and
 * fragment.
 */
package app.main

import android.net.Uri

internal object LandscapeUriParser {

    operator fun invoke(uriString: String): ParsedLandscapeUri = parseLandscapeUri(uriString)

    private fun parseLandscapeUri(uriString: String): ParsedLandscapeUri {
        val uri = Uri.parse(uriString)
        val result = ParsedLandscapeUri()
        // replace removes every "commento-" in the fragment, not just a leading one; a URI without
        // a fragment throws IllegalStateException.
        result.id = checkNotNull(uri.fragment?.replace("commento-", ""))
        val newUri =
            Uri
                .Builder()
                .scheme(uri.scheme)
                .encodedAuthority(uri.encodedAuthority)
                .path(uri.path)
                .build()
        result.uri = newUri.toString()
        result.uri = parseLandscapePath(newUri)
        return result
    }

    /**
     * A numeric last segment keeps the full URI, so ".../42" stays as is; ".../beach" fails toInt
     * and becomes a fixed prefix plus "beach".
     */
    private fun parseLandscapePath(uri: Uri): String {
        val lastPathSegment = checkNotNull(uri.lastPathSegment)
        var uriString = uri.toString()
        try {
            lastPathSegment.toInt()
        } catch (e: NumberFormatException) {
            uriString = "com.yowindow.$lastPathSegment"
        }
        return uriString
    }
}
