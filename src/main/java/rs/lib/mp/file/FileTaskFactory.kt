package rs.lib.mp.file

import rs.lib.mp.task.Task

object FileTaskFactory {
    /** A task that loads the file at [path]; a [BinaryFileLoadTask]. */
    @JvmStatic
    fun createLoadTask(path: String): Task = BinaryFileLoadTask(path)
}
