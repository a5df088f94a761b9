/*
 * Draws a Spine skeleton built by native code. The constructor has the native loader fill three
 * handles, for the skeleton, the animation state and the animation data, and wraps each in its
 * Kotlin class. Rendering binds the spine shader loaded in doInit, passes the transform as
 * uMVMatrix and asks native code to draw with a texture set from outside. Nothing is drawn while
 * that texture is missing or has id -1. Animation and empty-track calls go through animationState,
 * then update the native skeleton by zero time so the change is posed at once.
 */
package app.spine

import bridge.NativeBridge
import gl.loadShader

import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RenderObject

class SpineSkeleton(
    renderer: MpPixiRenderer,
    /**
     * It is used not only identify skeleton but to recreate a copy.
     */
    private val path: String, atlasData: ByteArray?, skelData: ByteArray?
) : RenderObject() {
    var texture: MpTexture? = null
    /**
     * Skeleton native object handler.
     */
    private var handle: Int
    val skeleton: Skeleton

    private val spine = NativeBridge.getApi()

    private var color = 0

    /**
     * When true, doRender advances the animation by the ticker's frame time before each draw.
     */
    private var autoUpdate = false

    val animationState: AnimState
    override fun getColor(): Int {
        return color
    }

    private val animData: AnimData

    init {
        // filled by the native loader with the skeleton, animation state and animation data pointers
        val handles = longArrayOf(0, 0, 0)
        setRenderer(renderer)
        handle = NativeBridge.getApi().spineLoadSkeleton(renderer, path, atlasData, skelData, handles)
        skeleton = Skeleton(handles[0])
        animationState = AnimState(handles[1])
        animData = AnimData(handles[2])
    }

    fun createCopy(): SpineSkeleton {
        // Passes only the path and no file data to the native loader. The copy gets its own
        // handles and has no texture until the caller sets one.
        return SpineSkeleton(renderer, path, null, null)
    }

    fun getBounds(slotIndex: Int): Rectangle {
        // The native call fills the four values, which are passed to Rectangle in array order.
        val bounds = floatArrayOf(0f, 0f, 0f, 0f)
        spine.spineGetBounds(handle, slotIndex, bounds)
        return Rectangle(bounds[0], bounds[1], bounds[2], bounds[3])
    }

    override fun doDispose() {
        NativeBridge.getApi().spineFreeSkeleton(handle)
        // After freeing, the handle no longer names a live native skeleton.
        handle = -1
        super.doDispose()
    }

    override fun doInit() {
        shader = renderer.getShaderManager().loadShader(renderer, "shaders/spine.glsl")
    }


    override fun doRender(transform: FloatArray) {
        val texture = texture
        if (texture == null || texture.getTextureId() == -1) {
            return
        }

        if (autoUpdate) {
            // The ticker's delta is scaled by 0.001, so 16 ms becomes 0.016 time units.
            update(renderer.ticker.deltaMs * 0.001f)
        }
        val texture1 = this.texture as MpTexture
        val shader = requireShader()
        shader.bind()

        shader.setUniformMatrix("uMVMatrix", transform, 1)
        NativeBridge.getApi().spineRenderSkeleton(handle, texture1.getTextureId())
    }

    fun playAnimation(track: Int, name: String, loop: Boolean, queue: Boolean, speed: Float = 1f, mixDuration: Float = 1f): TrackEntry {
        val trackEntry: TrackEntry = if (queue) {
            animationState.addAnimation(track, name, loop, 0f)
        } else {
            animationState.setAnimation(track, name, loop)
        }
        trackEntry.setSpeed(speed)
        trackEntry.setMixDuration(mixDuration)
        // A zero-time update poses the new animation now, without waiting for the next time step.
        spine.spineUpdate(handle, 0f)
        return trackEntry
    }

    fun setAttachment(slot: String, attachment: String) {
        skeleton.setAttachment(slot, attachment)
    }

    fun setDefaultMix(mix: Float) {
        animData.setDefaultMix(mix)
    }

    fun setTrackEmptyAnimation(trackIndex: Int, add: Boolean, mixDuration: Float) {
        if (add) {
            animationState.addEmptyAnimation(trackIndex, mixDuration, 0f)
        } else {
            animationState.setEmptyAnimation(trackIndex, mixDuration)
        }

        spine.spineUpdate(handle, 0f)
    }

    fun setMix(from: String, to: String, duration: Float) {
        animData.setMix(from, to, duration)
    }


    override fun setColor(value: Int) {
        color = value
        super.setColor(value)
    }

    fun setAutoUpdate(value: Boolean) {
        autoUpdate = value
    }

    fun setSlotColor(slot: String, ct: FloatArray) {
        // ct must hold at least eight floats. The first four form one color array and the next
        // four the other, the same split updateColorTransform uses.
        spine.spineSetColorForSlot(
            handle,
            slot,
            floatArrayOf(ct[0], ct[1], ct[2], ct[3]),
            floatArrayOf(ct[4], ct[5], ct[6], ct[7])
        )
    }

    fun update(delta: Float) {
        NativeBridge.getApi().spineUpdate(handle, delta)
    }

    override fun updateColorTransform() {
        // Nothing is sent when no color transform is set. Only the fourth value of the first group
        // is multiplied by alpha, so 1.0 with alpha 0.5 sends 0.5.
        val colorTransform = _colorTransform ?: return
        spine.spineSetColor(
            handle,
            floatArrayOf(
                colorTransform[0],
                colorTransform[1],
                colorTransform[2],
                colorTransform[3] * alpha
            ),
            floatArrayOf(
                colorTransform[4],
                colorTransform[5],
                colorTransform[6],
                colorTransform[7]
            )
        )
    }
}
