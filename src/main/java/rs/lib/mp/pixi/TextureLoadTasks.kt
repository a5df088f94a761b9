package rs.lib.mp.pixi

import app.texture.BitmapTextureLoadTask

/**
 * A task that loads the bitmap at [path] into a new texture of this manager. It must be made on
 * the GL thread; the texture exists once the task has initialised and has a GL id once uploaded.
 */
fun TextureManager.loadTextureTask(renderer: MpPixiRenderer, path: String, filter: Int): TextureLoadTask {
    val task = BitmapTextureLoadTask(renderer, path, null)
    // The id is reserved when the task is made, before the texture exists.
    task.setId(nextId())
    task.setFilter(filter)
    // Textures loaded this way are always marked transparent.
    task.setTransparent(true)
    return task
}
