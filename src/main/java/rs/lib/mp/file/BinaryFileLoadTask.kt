package rs.lib.mp.file

import rs.lib.mp.RsError
import rs.lib.mp.task.Task

/** Reads a whole file into memory on a worker thread. */
class BinaryFileLoadTask(val path: String) : Task() {
    @Volatile
    private var data: ByteArray? = null

    init {
        setName("BinaryFileLoadTask($path)")
    }

    /** The bytes read, or null before success. */
    fun getData(): ByteArray? = data

    override fun doRun() {
        val file = FileUtils.file(path)
        if (!file.isFile) {
            errorFinishThreadSafe(RsError("fileNotFound", "File not found: $path"))
            return
        }
        data = file.readBytes()
    }
}
