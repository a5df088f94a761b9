/*
 * Forwards each call and constant unchanged to GlDriver and keeps no state. Only checkGlError adds
 * logic of its own, by reading, logging and returning the error flag.
 */
package app.framebuffer

import core.Logger
import gl.GlDriver

/**
 * The GL calls FrameBuffer makes, in the GLES 2.0 shape without the array offset argument.
 * Constants are functions so that callers read them the same way on every platform.
 */
object GlApi {
    /**
     * Each constant is read from GlDriver on every call, so these functions return whatever the
     * driver defines.
     */
    @JvmStatic fun framebufferBinding(): Int = GlDriver.FRAMEBUFFER_BINDING
    @JvmStatic fun viewport(): Int = GlDriver.VIEWPORT
    @JvmStatic fun framebuffer(): Int = GlDriver.FRAMEBUFFER
    @JvmStatic fun framebufferComplete(): Int = GlDriver.FRAMEBUFFER_COMPLETE
    @JvmStatic fun framebufferUnsupported(): Int = GlDriver.FRAMEBUFFER_UNSUPPORTED
    @JvmStatic fun framebufferIncompleteAttachment(): Int = GlDriver.FRAMEBUFFER_INCOMPLETE_ATTACHMENT
    @JvmStatic fun framebufferIncompleteMissingAttachment(): Int = GlDriver.FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT
    @JvmStatic fun framebufferIncompleteDimensions(): Int = GlDriver.FRAMEBUFFER_INCOMPLETE_DIMENSIONS
    @JvmStatic fun colorBufferBit(): Int = GlDriver.COLOR_BUFFER_BIT
    @JvmStatic fun colorAttachment0(): Int = GlDriver.COLOR_ATTACHMENT0
    @JvmStatic fun texture2d(): Int = GlDriver.TEXTURE_2D

    /**
     * params must be large enough for what pname yields, for example four ints for VIEWPORT: x, y,
     * width and height.
     */
    @JvmStatic fun glGetIntegerv(pname: Int, params: IntArray) = GlDriver.glGetIntegerv(pname, params)
    /**
     * names must hold at least n entries, and the generated names are written into it starting at
     * index 0.
     */
    @JvmStatic fun glGenFramebuffers(n: Int, names: IntArray) = GlDriver.glGenFramebuffers(n, names)
    /**
     * Binding 0 returns drawing to the default framebuffer.
     */
    @JvmStatic fun glBindFramebuffer(target: Int, framebuffer: Int) = GlDriver.glBindFramebuffer(target, framebuffer)
    @JvmStatic fun glIsFramebuffer(framebuffer: Int): Boolean = GlDriver.glIsFramebuffer(framebuffer)
    /**
     * Returns the complete constant when the bound framebuffer can be drawn to; otherwise it
     * returns one of the other status constants above.
     */
    @JvmStatic fun glCheckFramebufferStatus(target: Int): Int = GlDriver.glCheckFramebufferStatus(target)
    @JvmStatic fun glClear(mask: Int) = GlDriver.glClear(mask)
    @JvmStatic fun glViewport(x: Int, y: Int, width: Int, height: Int) = GlDriver.glViewport(x, y, width, height)
    @JvmStatic fun glDeleteFramebuffers(n: Int, names: IntArray) = GlDriver.glDeleteFramebuffers(n, names)

    @JvmStatic
    fun glFramebufferTexture2D(target: Int, attachment: Int, texTarget: Int, texture: Int, level: Int) =
        GlDriver.glFramebufferTexture2D(target, attachment, texTarget, texture, level)

    @JvmStatic fun glGetError(): Int = GlDriver.glGetError()

    /** Reads and clears the GL error flag; logs it with [where] when set. Returns the error, 0 for none. */
    @JvmStatic
    fun checkGlError(where: String): Int {
        // Only one error flag is read and cleared here, so when several are pending the rest
        // remain for later calls.
        val error = GlDriver.glGetError()
        if (error != 0) {
            // An error of 1280 is logged as "where: glError 0x500".
            Logger.warn("$where: glError 0x" + Integer.toHexString(error))
        }
        return error
    }
}
