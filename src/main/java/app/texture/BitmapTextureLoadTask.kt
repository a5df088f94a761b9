/*
 * Loads the bitmap behind a BitmapTexture and hands it to the texture for GL upload. doInit
 * creates the texture if none was given and picks the source: a path first, otherwise a string or
 * asset locator. It then starts a BitmapLoadTask as a child and listens for it to finish. The
 * listener checks the renderer, cancellation and error state, then stores the bitmap on the
 * texture and posts the upload to the renderer. loadTask holds the running child so doCancel can
 * detach and cancel it.
 */
package app.texture

import asset.AssetLocator
import bitmap.BitmapLoadTask
import core.Logger
import resource.ResourceLocator
import resource.StringLocator
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiConfig
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureLoadTask
import rs.lib.mp.pixi.TextureTask
import rs.lib.mp.task.TaskEvent

class BitmapTextureLoadTask: TextureLoadTask {
    val bitmapTexture: BitmapTexture
        get() {
            return texture as BitmapTexture
        }
    /**
     * An empty string and StringLocator("") mark a missing path or locator. createTexture treats
     * an empty path as meaning the locator is the source.
     */
    private var path: String
    private var locator: ResourceLocator
    private val renderer: MpPixiRenderer
    private var loadTask: BitmapLoadTask? = null
    private val loadListener = BitmapLoadListener()

    constructor(texture: BitmapTexture) {
        var path = texture.path
        this.texture = texture
        // The name falls back to the locator when the texture has no path.
        this.setName(path ?: "resource:" + texture.locator)
        this.path = path ?: ""
        this.locator = texture.locator ?: StringLocator("")
        this.renderer = texture.getManager().getRenderer()
    }

    constructor(renderer: MpPixiRenderer, locator: ResourceLocator, texture: Texture?) {
        this.locator = locator
        this.setName("resource:" + locator)
        this.renderer = renderer
        path = ""
        // These constructors throw unless they are called on the GL thread.
        if (!threadController.isGlThread()) {
            throw RuntimeException("main thread, resource=" + locator)
        }
        this.texture = texture
    }

    constructor(renderer: MpPixiRenderer, path: String, texture: Texture?) {
        this.locator = StringLocator("")
        this.path = path
        this.setName(path)
        this.renderer = renderer;
        if (!threadController.isGlThread()) {
            throw RuntimeException("main thread, path=" + path)
        }
        this.texture = texture;
    }

    override fun doCancel() {
        // The listener is detached before cancelling, so the child's finish signal never reaches
        // onEvent.
        loadTask?.let {
            val task = it
            task.onFinishSignal.remove(loadListener)
            task.cancel()
            loadTask = null
        }
    }

    override fun doFinish(e: TaskEvent) {
    }

    override fun doInit() {
        if (texture == null) {
            createTexture()
        }

        // This check runs after createTexture, so a texture may already exist when it throws.
        if (!this.threadController.isGlThread()) {
            throw RuntimeException("main thread, expecting GL thread")
        }

        if (PixiConfig.debug) {
            Logger.debug("BitmapTextureLoadTask.doStart(), path=" + bitmapTexture.path + ", resource=" + bitmapTexture.locator)
        }

        val bitmap = bitmapTexture.getBitmap()
        // A texture that already holds a bitmap starts no child load.
        if (bitmap != null) {
            return
        }

        val path = bitmapTexture.path
        val resource = bitmapTexture.locator

        val task = when {
          path != null -> BitmapLoadTask(path, renderer.name)
          resource != null -> {
            when (resource) {
              is StringLocator -> BitmapLoadTask(resource.getValue(), renderer.name)
              is AssetLocator -> BitmapLoadTask(resource.getAssetManager(), resource.getPath(), renderer.name)
              else -> throw IllegalStateException("Unexpected locator")
            }
          }
          else -> throw IllegalStateException("Unexpected input, path=" + path + ", resource=" + resource)
        }

        // Background color passed to the loader: 0 for transparent textures, 0xffffff otherwise.
        task.setBackgroundColor(if (isTransparent()) 0 else 0xffffff)

        loadTask = task
        // The listener is registered before start() so the finish is caught even if the child
        // completes during start.
        task.onFinishSignal.add(loadListener)
        add(task)
        task.start()
    }

    private fun createTexture() {
        // For example, a task built with a locator has path "" and gets a locator-based texture,
        // while one built with "a.png" gets a path-based one.
        val texture = if (path == "") BitmapTexture(renderer.getTextureManager(), locator, getId(), getFilter()) else BitmapTexture(renderer.getTextureManager(), path, getId(), getFilter())
        texture.setTransparent(isTransparent())
        texture.setRepeat(isRepeat())
        this.texture = texture
    }

    private inner class BitmapLoadListener : EventListener<Event> {
        override fun onEvent(event: Event?) {
            // Cleared first so that a later doCancel finds no child to cancel.
            loadTask = null

            // A cancelled parent only logs here and still proceeds.
            if (isCancelled) {
                Logger.warn("onBitmapLoadFinish, this task cancelled")
            }

            val task = (event as TaskEvent).getTask() as BitmapLoadTask;
            task.onFinishSignal.remove(this)

            val texture = requireTexture()

            val renderer = texture.getManager().getRenderer()

            if (renderer.isDisposed()) {
                errorFinish(RsError("error", "renderer is null"))
                return
            }

            // Renderer disposal is reported as an error before child cancellation is checked. A
            // cancelled child cancels this task too.
            if (task.isCancelled) {
                cancel()
                return
            }

            if (task.error != null) {
                task.releaseBitmap()
                return
            }

            val bitmap = task.getBitmap()

            if (bitmap == null) {
                val message = "SimpleTextureLoadTask.onBitmapLoadFinish(), task.getBitmap() is null, name=" + bitmapTexture.getName() + ", error=" + task.error + ", cancelled=" + task.isCancelled + ", finished=" + task.isFinished
                Logger.warn(message)
                task.releaseBitmap()
                errorFinish(RsError("error", message))
                return
            }

            // The bitmap is installed only if the texture is alive and has none yet. Otherwise,
            // for example when another load already filled it or the texture was disposed, the
            // child's bitmap is released at once.
            if (!texture.isDisposed() && bitmapTexture.getBitmap() == null) {
                bitmapTexture.setBitmap(bitmap)
                // upload on the GL thread, then the loaded bitmap is no longer needed
                renderer.post {
                    // Checked again because the texture may be disposed between posting and
                    // running.
                    if (!texture.isDisposed()) {
                        texture.upload()

                        task.releaseBitmap()
                    }
                }
            } else {
                Logger.debug("rare case to release bitmap, bitmapTexture.name=" + bitmapTexture.getName())
                task.releaseBitmap()
            }
        }
    }

    class LoadTaskFactory(private val texture: BitmapTexture): TextureTask.Factory() {
        /**
         * Each call returns a new task bound to the same texture.
         */
        override fun create() : TextureTask {
            return BitmapTextureLoadTask(texture)
        }
    }
}
