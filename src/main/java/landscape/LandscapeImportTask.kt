package landscape

import android.net.Uri
import android.provider.OpenableColumns
import yo.lib.mp.model.YoModel
import rs.lib.mp.task.Task
import java.io.File
import java.io.IOException

/**
 * Imports a landscape file from a file or content URI: copies it into the app's landscape folder.
 * On success getLandscapeId() gives the id of the imported landscape (its file URL).
 */
class LandscapeImportTask(private val uri: String) : Task() {
    @Volatile
    private var landscapeId: String? = null

    fun getLandscapeId(): String? = landscapeId

    override fun doRun() {
        val context = YoModel.getContext()
        val source = Uri.parse(uri)
        val dir = File(context.filesDir, "landscapes/imported")
        // isDirectory is checked first because mkdirs returns false when the folder already
        // exists.
        if (!dir.isDirectory && !dir.mkdirs()) {
            throw IOException("Can not create $dir")
        }
        // An import with a name already used overwrites the earlier file.
        val target = File(dir, fileName(source))
        // A null stream fails the task in the same way an exception would.
        val input = context.contentResolver.openInputStream(source) ?: throw IOException("Can not open $uri")
        input.use { inp -> target.outputStream().use { out -> inp.copyTo(out) } }
        // Set only after the copy completes, so a failed run leaves the id null.
        landscapeId = Uri.fromFile(target).toString()
    }

    /** The file's display name (content URIs) or last path segment, made safe as a file name. */
    private fun fileName(source: Uri): String {
        val displayName = if (source.scheme != "content") null else {
            YoModel.getContext().contentResolver
                .query(source, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        }
        // Every character outside A-Z, a-z, 0-9, '.', '_' and '-' becomes '_', so slashes cannot
        // lead out of the folder.
        val name = (displayName ?: source.lastPathSegment)?.replace(Regex("[^A-Za-z0-9._-]"), "_")
        // Empty names, ".", and ".." fall back to a name built from the URI's hash. It is
        // unsigned, so the name has no minus sign.
        if (name.isNullOrEmpty() || name == "." || name == "..") return "landscape_${uri.hashCode().toUInt()}.yla"
        return name
    }
}
