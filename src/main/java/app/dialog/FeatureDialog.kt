package app.dialog

import android.content.Context
import ui.GuideDialog

/**
 * A feature announcement: the main button selects the action; closing the dialog in any way
 * calls doDialogDismiss() unless the dialog was disposed first.
 */
open class FeatureDialog(context: Context) : GuideDialog(context) {
    private var actionSelected = false
    private var disposed = false

    fun isActionSelected(): Boolean = actionSelected

    override fun onConfirm() {
        actionSelected = true
    }

    override fun onSecondaryAction() {
        // A disposed dialog closes without calling doDialogDismiss().
        if (!disposed) doDialogDismiss()
    }

    open fun doDialogDismiss() {
    }

    /** Closes the dialog without calling doDialogDismiss(). */
    fun dispose() {
        // Set before dismiss(), so the close that follows skips doDialogDismiss().
        disposed = true
        dismiss()
    }
}
