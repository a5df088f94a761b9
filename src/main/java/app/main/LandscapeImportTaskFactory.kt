/*
 * Builds a landscape import task for a URI and attaches a finish handler to it. The handler stops
 * when the import gave no id, was cancelled or the fragment is destroyed. Otherwise it cancels a
 * running preload, records and starts a load request for the imported landscape in the GL view,
 * and then selects that landscape for the main location on the main thread.
 */
package app.main

import android.net.Uri
import core.Logger
import yo.lib.mp.model.YoModel
import landscape.LandscapeImportTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskBuilder
import yo.lib.mp.gl.landscape.core.LandscapeLoadRequest

class LandscapeImportTaskFactory(
    private val uri: Uri,
    private val fragment: MainFragment,
) : TaskBuilder {
    override fun build(): Task {
        val result = LandscapeImportTask(uri.toString())
        result.onFinishSignal.add {
            val landscapeId = result.getLandscapeId()
            // The id is checked before cancellation, so a cancelled import without an id is still
            // logged as an error.
            if (landscapeId == null) {
                Logger.error("landscape import error")
                return@add
            }
            if (result.isCancelled) {
                return@add
            } else if (fragment.isDestroyed()) {
                return@add
            }
            // A running preload is cancelled before the new landscape loads.
            fragment.preloadTask?.let {
                if (it.isRunning()) {
                    it.cancel()
                }
            }
            Logger.debug("MainFragment", "importing landscape finished - $landscapeId")
            val glView = fragment.getWin().glView
            val landscapeContext = glView.getRenderer().getLandscapeStage().getLandscapeContext()
            val request = LandscapeLoadRequest(landscapeContext, landscapeId)
            fragment.setLastLoadRequest(request)
            // Progress is switched off after setLastLoadRequest and before the load is requested.
            request.showProgress = false
            glView.getLandscapeController().load(request, true)
            // Selection is posted to the main thread, and the fragment is checked again there
            // because it may be destroyed before the post runs.
            YoModel
                    .get()
                    .getMainThread()
                    .post {
                        if (fragment.isDestroyed()) return@post
                        fragment.getWin().getModel().getLocationManager().mainSelectLandscape(landscapeId)
                    }
        }
        return result
    }
}
