package rs.lib.mp.file

object FileUtils {
    private val remoteSchemes = setOf("http", "https", "ftp", "ftps")

    /** True for a network address (http, https, ftp, ftps), in any letter case. */
    @JvmStatic
    fun isRemotePath(path: String?): Boolean {
        if (path == null) return false
        val i = path.indexOf("://")
        if (i <= 0) return false
        return path.substring(0, i).lowercase() in remoteSchemes
    }
}
