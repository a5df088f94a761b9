package download

import network.HttpClientProvider
import okhttp3.Request
import rs.lib.mp.task.Task
import java.io.File
import java.io.IOException

/**
 * Downloads files over HTTP into local files.
 */
object FileDownloader {
    /** A task that saves the body of url to path; it finishes with an error when that fails. */
    @JvmStatic
    fun download(url: String, path: String): Task = FileDownloadTask(url, path)

    private class FileDownloadTask(private val url: String, private val path: String) : Task() {
        override fun doRun() {
            val request = Request.Builder().url(url).get().build()
            // use closes the response and its body on every path, including the throws below.
            HttpClientProvider.getClient().newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw IOException("HTTP ${response.code} for $url")
                }
                val body = response.body ?: throw IOException("No body for $url")
                val target = File(path)
                // Makes missing parent folders so that the part file can be opened.
                target.absoluteFile.parentFile?.mkdirs()
                // Written beside the target first, so a failed download leaves no partial file.
                val partial = File(target.path + ".part")
                partial.outputStream().use { out -> body.byteStream().copyTo(out) }
                // If the rename fails, the part file is deleted before the task fails.
                if (!partial.renameTo(target)) {
                    partial.delete()
                    throw IOException("Can not write $path")
                }
            }
        }
    }
}
