/*
 * Forwards slot, skin and scale changes for one native skeleton handle to the native bridge.
 */
package app.spine

import bridge.NativeBridge

class Skeleton(private val handle: Long) {
    private val valid: Boolean = handle > 0

    fun setAttachment(slotName: String, attachmentName: String) {
        NativeBridge.getApi().spineSkeletonSetAttachment(handle, slotName, attachmentName)
    }

    fun setScaleX(scaleX: Float) {
        NativeBridge.getApi().spineSkeletonSetScaleX(handle, scaleX)
    }

    /**
     * Scales both axes by the same value: X goes through setScaleX, then Y is set directly.
     */
    fun setScale(scale: Float) {
        setScaleX(scale)
        NativeBridge.getApi().spineSkeletonSetScaleY(handle, scale)
    }

    fun setSkin(skinName: String) {
        NativeBridge.getApi().spineSkeletonSetSkin(handle, skinName)
    }
}
