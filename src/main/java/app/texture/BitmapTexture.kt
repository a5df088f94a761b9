/*
 * A texture whose pixels come from a bitmap found either by a resource locator or by a path. Each
 * sourced constructor installs a factory that produces a BitmapTextureLoadTask to fetch the
 * bitmap. upload then pushes the pixels to GL and reports the result to the native side.
 */
package app.texture

import core.ErrorReporter
import core.Logger
import resource.ResourceLocator
import rs.lib.android.RslibMpNative
import rs.lib.mp.pixi.PixiConfig
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureManager

class BitmapTexture : Texture {
    var locator: ResourceLocator? = null
        private set

    var path: String? = null
        private set

    /**
     * Marks the texture as bitmap-backed but sets no source and installs no load task factory.
     */
    constructor(manager: TextureManager, id: Int) : super(manager, id) {
        setFromBitmap(true)
    }

    /**
     * Only one of locator and path is set per texture. The load task checks path first.
     */
    constructor(manager: TextureManager, locator: ResourceLocator, id: Int, filter: Int) : this(manager, id) {
        setName(path + locator + ", renderer=" + getManager().getRenderer().name)
        this.locator = locator
        setFilter(filter)
        setLoadTaskFactory(BitmapTextureLoadTask.LoadTaskFactory(this))
    }

    constructor(manager: TextureManager, path: String, id: Int, filter: Int) : this(manager, id) {
        this.path = path
        setName(path + ", renderer=" + getManager().getRenderer().name)
        setFilter(filter)
        setLoadTaskFactory(BitmapTextureLoadTask.LoadTaskFactory(this))
    }

    /**
     * Tries to upload texture to GL, if it has data
     * @return true - if the texture was already loaded or the upload was ok
     */
    override fun upload(): Boolean {
        if (isLoaded()) {
            RslibMpNative.onTextureLoad(getUid(), getGlId(), getWidth(), getHeight())
            return true
        }
        // An invalid texture reports failure instead of throwing.
        if (!isValid()) return false

        if (getBitmap() != null && getPixels() != null) {
            if (PixiConfig.debug) {
                Logger.debug("buildGlTextureFromRsBitmap(), path=" + path + ", texture.filter=" + getFilter() + ", name=" + getName())
            }
            // The native notification below is sent whatever rc is.
            var rc = uploadPixels(getPixels())
            onUploaded()
            RslibMpNative.onTextureLoad(getUid(), getGlId(), getWidth(), getHeight())
            return rc
        }
        ErrorReporter.setExtra("path", path)
        ErrorReporter.setExtra("name", getName())
        ErrorReporter.setExtra("resource", "" + locator)
        throw NullPointerException("bitmap is null")
    }
}
