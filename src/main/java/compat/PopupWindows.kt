/*
 * Sets a popup window's elevation; Java calls it as a static method.
 */
package compat

import android.widget.PopupWindow

object PopupWindows {
    @JvmStatic
    fun setElevation(popup: PopupWindow, elevation: Float) {
        popup.elevation = elevation
    }
}
