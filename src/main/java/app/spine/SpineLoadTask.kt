/*
 * Loads a Spine skeleton from the .atlas, .skel and .png files that share one base path, and keeps
 * the first loader for each path in a shared cache. The first task for a path loads the three
 * files as one child group and builds a SpineSkeleton from them. A later task for the same path
 * copies that skeleton instead, waiting on a manual lock task if the first one is still running.
 */
package app.spine

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.file.BinaryFileLoadTask
import rs.lib.mp.file.FileTaskFactory
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.loadTextureTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.ManualTask

class SpineLoadTask(val renderer: MpPixiRenderer, val path: String) : CompositeTask() {
    var skeleton: SpineSkeleton? = null

    companion object {
        /**
         * Keyed by base path. Holds the first task started for each path, and nothing in this
         * class removes entries.
         */
        private val cache = mutableMapOf<String, SpineLoadTask>()
    }

    /**
     * Copies the skeleton from the given task to this task.
     */
    private fun copySkeletonFrom(source: SpineLoadTask) {
        val skeletonRef = source.skeleton
        if (skeletonRef != null) {
            // The copy gets its own native skeleton but shares the source's texture object.
            skeleton = skeletonRef.createCopy()
            skeleton?.let {
                it.texture = skeletonRef.texture
            }
        }
    }

    override fun doInit() {
        if (cache.containsKey(path)) {
            val previousTask = checkNotNull(cache[path])
            if (previousTask.isFinished()) {
                // task is already loaded; steal textures from it
                copySkeletonFrom(previousTask)
                return
            }

            // this task gets postponed until the previous task is finished
            val lockTask = ManualTask()
            add(lockTask)
            lockTask.start()
            previousTask.onFinishSignal.subscribe(object : EventListener<Event> {
                override fun onEvent(value: Event) {
                    copySkeletonFrom(previousTask)
                    lockTask.done()
                }
            })

            return
        }

        val group = CompositeTask()
        group.add(FileTaskFactory.createLoadTask("$path.atlas"))
        group.add(FileTaskFactory.createLoadTask("$path.skel"))
        val textureTask = renderer.getTextureManager().loadTextureTask(renderer, "$path.png", 12)

        group.add(textureTask)

        group.onFinishSignal.subscribe(object : EventListener<Event> {
            override fun onEvent(value: Event) {
                if (!isCancelled() && group.isSuccess()) {
                    // Children are read by index, so the add order above must stay atlas first,
                    // then skel.
                    val atlasFile = group.children[0] as BinaryFileLoadTask
                    val skelFile = group.children[1] as BinaryFileLoadTask
                    val atlasData = atlasFile.getData()
                    val skelData = skelFile.getData()
                    this@SpineLoadTask.skeleton = SpineSkeleton(renderer, path, atlasData, skelData)
                    skeleton!!.texture = textureTask.texture
                } else {
                    cancel()
                }
            }
        })

        // Registered before the group starts, so a task for the same path that starts meanwhile
        // waits instead of loading again.
        cache[path] = this

        add(group)
        group.start()
    }
}
