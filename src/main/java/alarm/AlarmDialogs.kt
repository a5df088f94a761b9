/*
 * Builds the dialog that asks for the exact-alarm permission. The caller must show it and decides
 * what opening settings does.
 */
package alarm

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import i18n.Localization

object AlarmDialogs {
    /**
     * Asks for the exact-alarm permission; the positive button runs [onOpenSettings].
     */
    @JvmStatic
    fun createExactAlarmDialog(activity: Activity, onOpenSettings: () -> Unit): AlertDialog {
        // The dialog is created but not shown, and the negative button only closes it.
        return AlertDialog.Builder(activity)
            .setTitle(Localization.get("Alarm Clock"))
            .setMessage(Localization.get("Allow the app to set exact alarms, so the alarm rings on time."))
            .setPositiveButton(Localization.get("Settings")) { _, _ -> onOpenSettings() }
            .setNegativeButton(Localization.get("Cancel"), null)
            .create()
    }
}
