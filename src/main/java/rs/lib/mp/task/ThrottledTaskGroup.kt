package rs.lib.mp.task

class ThrottledTaskGroup(private var maxChildren: Int) : TaskGroup() {
    // Tasks waiting for a free slot, started in the order they were enqueued
    private val pendingTasks = mutableListOf<Task>()

    fun enqueue(task: Task) {
        threadController.checkThread()
        // Below maxChildren the task starts at once; otherwise it waits in pendingTasks until a
        // running child finishes.
        if (children.size < maxChildren) {
            add(task, false)
            return
        }
        pendingTasks.add(task)
    }

    override fun doChildFinish(childTask: Task) {
        if (pendingTasks.isNotEmpty()) {
            // Starts only one waiting task per finished child, so the running count never rises
            // above maxChildren.
            val t = pendingTasks.removeAt(0)
            add(t, false)
        }
    }
}
