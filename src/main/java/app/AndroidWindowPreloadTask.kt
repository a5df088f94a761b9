package app

import app.view.main.AndroidHostWindow
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import yo.lib.mp.gl.landscape.core.LandscapeLoadRequest
import yo.lib.mp.model.YoModel

/**
 * Loads what the window shows first: the UI atlas and the main location's landscape. Each part
 * finishes on a later turn of the window thread, as real loading does.
 */
class AndroidWindowPreloadTask(private val win: AndroidHostWindow) : CompositeTask() {
    private val uiAtlasLoader = UiAtlasLoader()
    private val landscapeLoader = LandscapeLoader()

    init {
        name = "AndroidWindowPreloadTask"
        add(uiAtlasLoader)
        add(landscapeLoader)
    }

    fun getUiAtlasLoader(): UiAtlasLoader = uiAtlasLoader

    fun getLandscape() = win.glView.getStage().getLandscapeView().getLandscape()

    inner class UiAtlasLoader : Task() {
        private var atlas: TextureAtlas? = null

        fun getAtlas(): TextureAtlas? = atlas

        override fun doStart() {
            // Posted, so the atlas is taken on the window thread after doStart returns.
            win.getThreadController().post {
                // Skips the late callback when the task finished before the posted block ran.
                if (isFinished) return@post
                atlas = win.glView.getStage().getUiAtlas()
                done()
            }
        }
    }

    /** Loads the landscape of the main location, or the default one when it has none. */
    inner class LandscapeLoader : Task() {
        override fun doStart() {
            // Falls back to DEFAULT_LANDSCAPE_ID when there is no main info or it has no landscape
            // id.
            val landscapeId = YoModel.getLocationManager().getMainInfo()?.landscapeId ?: DEFAULT_LANDSCAPE_ID
            val context = win.glView.getRenderer().getLandscapeStage().getLandscapeContext()
            val request = LandscapeLoadRequest(context, landscapeId)
            request.showProgress = false
            win.glView.getLandscapeController().load(request, false)
            // The task does not wait for the landscape load; it completes on the next posted turn
            // either way.
            win.getThreadController().post {
                if (!isFinished) done()
            }
        }
    }

    companion object {
        const val DEFAULT_LANDSCAPE_ID = "default"
    }
}
