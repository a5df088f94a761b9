/*
 * Wraps one GL framebuffer with up to four color texture attachments. It saves the framebuffer
 * binding and viewport that were active before it took over, so they can be put back. The expected
 * cycle is bind, then draw, then restoreViewport. The dirty flag ties these together: the
 * constructor and bind set it, and restoreViewport clears it. Textures this object creates are
 * tracked apart from textures that are only attached, so dispose frees only its own.
 */
package app.framebuffer

import core.Logger
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Texture

class FrameBuffer(private var renderer: MpPixiRenderer, private var width: Int, private var height: Int) {
    private val attachmentCount = 4
    private val framebufferId = IntArray(1)
    private val attachments = arrayOfNulls<Texture>(attachmentCount)
    /**
     * Holds only textures created by createColorAttachment. Only these are resized in resize and
     * disposed in dispose, while attachments may also hold textures supplied from outside.
     */
    private val ownedAttachments = arrayOfNulls<Texture>(attachmentCount)
    private val viewport = intArrayOf(0, 0, 0, 0)
    private val savedBinding = IntArray(1)

    private var dirty = false

    /**
     * Leaves the new framebuffer bound and dirty, so restoreViewport must be called to return to
     * the binding that was active before construction.
     */
    init {
        GlApi.glGetIntegerv(GlApi.framebufferBinding(), savedBinding)
        GlApi.glGetIntegerv(GlApi.viewport(), viewport)
        GlApi.glGenFramebuffers(1, framebufferId)
        GlApi.glBindFramebuffer(GlApi.framebuffer(), framebufferId[0])
        dirty = true
    }

    fun validate() {
        if (!GlApi.glIsFramebuffer(framebufferId[0]))
            Logger.warn("Not a framebuffer")
    }

    fun checkError(from: String) {
        val status = GlApi.glCheckFramebufferStatus(GlApi.framebuffer())
        if (status != GlApi.framebufferComplete()) {
            var err: String
            when (status) {
                GlApi.framebufferUnsupported() ->
                    err = "OpenGL framebuffer: unsupported"

                GlApi.framebufferIncompleteAttachment() ->
                    err = "OpenGL framebuffer: incomplete attachment\n"

                GlApi.framebufferIncompleteMissingAttachment() ->
                    err = "OpenGL framebuffer: incomplete missing attachment\n"

                GlApi.framebufferIncompleteDimensions() ->
                    err = "OpenGL framebuffer: incomplete dimensions\n"

                else ->
                    err = "OpenGL framebuffer: unknown error id:0x" + Integer.toHexString(status) + "\n"
            }

            Logger.warn("ERROR: " + err + ", " + from)
        }
    }

    fun bindFramebuffer() {
        // Clears whatever framebuffer is currently bound, and only between a bind and the next
        // restoreViewport. It binds nothing itself.
        if (!dirty) return
        GlApi.glClear(GlApi.colorBufferBit())
    }

    fun unbind() {
        // Binds this framebuffer without reattaching and saves the current binding and viewport.
        // The restoreViewport call later in resize depends on that saved state.
        bind(false)
    }

    fun bind(inhibitClearBits: Boolean) {
        dirty = true
        GlApi.glGetIntegerv(GlApi.viewport(), viewport)
        GlApi.glGetIntegerv(GlApi.framebufferBinding(), savedBinding)
        GlApi.glBindFramebuffer(GlApi.framebuffer(), framebufferId[0])
        // Reattaching is needed after swapAttachments, which only reorders the arrays. Slots are
        // attached in order, and the loop stops at the first empty slot, so textures after a gap
        // are skipped.
        if (inhibitClearBits && attachments[0] != null) {
            for (i in 0..attachmentCount - 1) {
                if (attachments[i] == null) break
                GlApi.glFramebufferTexture2D(GlApi.framebuffer(), GlApi.colorAttachment0() + i, GlApi.texture2d(), attachments[i]!!.getGlId(), 0)
            }
        }
        GlApi.glViewport(0, 0, width, height)
    }

    fun createColorAttachment(index: Int, formatId: Int, typeId: Int, filterId: Int) {
        if (width == 0 || height == 0) {
            Logger.warn("ERROR: Wrong attachment size = " + width + "x" + height)
            return
        }

        val attachment = attachments[index]
        if (attachment != null) {
            attachment.dispose()
        }
        // Created at the current width and height so that the exact size check in attachTexture
        // passes. That call attaches to whichever framebuffer is bound at this moment, so this
        // object should be bound first.
        val texture = Texture("created color attachment", renderer.getTextureManager(), width, height, formatId, typeId, filterId)
        ownedAttachments[index] = texture
        attachTexture(index, texture, true)
    }

    fun getAttachment(index: Int): Texture? {
        return attachments[index]
    }

    fun dispose() {
        for (attachment in ownedAttachments) {
            if (attachment != null) {
                attachment.dispose()
            }
        }

        GlApi.glDeleteFramebuffers(1, framebufferId)
        framebufferId[0] = 0
    }

    fun resize(newWidth: Int, newHeight: Int) {
        if (newWidth == width && newHeight == height) return

        width = newWidth
        height = newHeight

        if (width == 0 || height == 0) {
            Logger.warn("ERROR: Wrong framebuffer size " + width + "x" + height)
        }
        // Each side is clamped on its own: with a maximum of 4096, 5000x3000 becomes 4096x3000.
        if (Math.max(width, height) > renderer.getMaxTextureSize()) {
            Logger.warn("ERROR: FrameBuffer::resize() size is greater than maximum size (" + width + "x" + height + ") maximum:" + renderer.getMaxTextureSize())
            width = Math.min(width, renderer.getMaxTextureSize())
            height = Math.min(height, renderer.getMaxTextureSize())
        }
        GlApi.checkGlError("FrameBuffer.resize 1")

        var count = 0
        for (i in 0..attachmentCount - 1) {
            if (attachments[i] != null) count++
        }
        // With nothing attached, only the stored size changes, so attachments created later take
        // the new size without any GL calls here.
        if (count == 0) return

        unbind()

        for (i in 0..attachmentCount - 1) {
            if (ownedAttachments[i] != null) {
                // Owned textures take the clamped size, so they match width and height.
                ownedAttachments[i]!!.resize(width, height)
            }
        }
        checkError("FrameBuffer.resize 2")

        restoreViewport()

        GlApi.checkGlError("FrameBuffer.resize 3")
    }

    fun attachTexture(index: Int, texture: Texture, respectGlBoundState: Boolean) {
        // The size must match exactly. A mismatched texture is rejected with a warning, and the
        // slot keeps its previous texture.
        if (texture.getWidth() != width || texture.getHeight() != height) {
            Logger.warn("ERROR: Wrong texture size = " + texture.getWidth() + "x" + texture.getHeight() + ". Requires " + width + "x" + height)
            return
        }

        attachments[index] = texture

        if (respectGlBoundState) {
            texture.prepare()
            GlApi.glFramebufferTexture2D(GlApi.framebuffer(), GlApi.colorAttachment0() + index, GlApi.texture2d(), texture.getGlId(), 0)
        }
    }

    /**
     * Swaps both the attached and the owned entries, so ownership follows the texture. The GL
     * attachment points change only on the next bind(true).
     */
    fun swapAttachments(index1: Int, index2: Int) {
        val tmp: Texture? = attachments[index2]
        attachments[index2] = attachments[index1]
        attachments[index1] = tmp

        val tmpData = ownedAttachments[index2]
        ownedAttachments[index2] = ownedAttachments[index1]
        ownedAttachments[index1] = tmpData
    }

    fun restoreViewport() {
        // The viewport is restored only once per bind, but the saved binding is rebound on every
        // call.
        if (dirty) {
            GlApi.glViewport(viewport[0], viewport[1], viewport[2], viewport[3])
        }
        GlApi.glBindFramebuffer(GlApi.framebuffer(), savedBinding[0])
        dirty = false
    }
}
