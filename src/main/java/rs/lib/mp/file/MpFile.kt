package rs.lib.mp.file

/** A file path and its name parts. */
class MpFile(val path: String) {
    /** The last path segment. */
    fun getName(): String = path.substringAfterLast('/')

    /** The name without its extension: "/a/b/photo.jpg" gives "photo". */
    fun getBaseName(): String {
        val name = getName()
        val dot = name.lastIndexOf('.')
        return if (dot > 0) name.substring(0, dot) else name
    }
}
