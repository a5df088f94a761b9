package rs.lib.mp.file

import java.io.File
import yo.lib.mp.model.YoModel

object FileUtils {
    /** The file at [path]; a relative path lies under the app's files directory, where landscapes are kept. */
    @JvmStatic
    fun file(path: String): File {
        val file = File(path)
        return if (file.isAbsolute) file else File(YoModel.getContext().filesDir, path)
    }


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
