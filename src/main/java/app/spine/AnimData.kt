/*
 * Forwards animation mixing settings to the native bridge, always passing the handle given at
 * construction along with the arguments.
 */
package app.spine

import bridge.NativeBridge

class AnimData(private val handle: Long) {
    private val valid: Boolean = handle > 0

    fun setDefaultMix(mix: Float) {
        NativeBridge.getApi().spineAnimDataSetDefaultMix(handle, mix)
    }

    fun setMix(fromName: String, toName: String, mix: Float) {
        NativeBridge.getApi().spineAnimDataSetMix(handle, fromName, toName, mix)
    }
}
