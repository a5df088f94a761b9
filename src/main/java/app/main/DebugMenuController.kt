package app.main

import androidx.appcompat.app.AlertDialog
import app.view.main.AndroidHostWindow
import window.IntCallback

/**
 * The debug menu: a list of the window's debug pickers (precipitation intensity, parallax
 * quality).
 */
class DebugMenuController(private val win: AndroidHostWindow) {
    /** -1 is the default quality. */
    var parallaxQuality = -1
        private set

    fun open() {
        val items = arrayOf<CharSequence>("Precipitation intensity", "Parallax quality")
        AlertDialog.Builder(win.context)
            .setTitle("Debug")
            .setItems(items) { _, which ->
                val actions = win.getActionController()
                // which is the row's index in items, so the order of the labels must match these
                // branches.
                when (which) {
                    0 -> actions.onSelectPrecipitationIntensity?.invoke()
                    // The picker gets the current quality, -1 until one is picked, and writes the
                    // chosen value back.
                    1 -> actions.onSelectParallaxQuality?.invoke(parallaxQuality, IntCallback { parallaxQuality = it })
                }
            }
            .show()
    }
}
