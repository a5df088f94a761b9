package filetype

import android.net.Uri

/**
 * The file types the app can take, by extension: landscape files it opens and imports, and
 * photos it imports as landscapes.
 */
enum class FileType(val extensions: List<String>, private val openable: Boolean, private val importable: Boolean) {
    LANDSCAPE(listOf("yla", "ywlj"), true, true),
    PHOTO(listOf("jpg", "jpeg", "png", "webp"), false, true);

    fun isOpenable(): Boolean = openable

    fun isImportable(): Boolean = importable
}

object FileTypes {
    /** The type of the file the URI names, from the extension of its last path segment, or null. */
    @JvmStatic
    fun detect(uri: String): FileType? {
        val name = Uri.parse(uri).lastPathSegment ?: return null
        val dot = name.lastIndexOf('.')
        if (dot < 0) return null
        // Only the last dot counts: "a.b.yla" gives "yla". A trailing dot gives an empty
        // extension, which matches nothing.
        val extension = name.substring(dot + 1).lowercase()
        // Matching ignores case because the extension is lowercased. The first type listing it
        // wins.
        return FileType.values().firstOrNull { extension in it.extensions }
    }
}
