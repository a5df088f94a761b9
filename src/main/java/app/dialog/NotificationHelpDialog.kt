/*
 * Builds the dialog and shows it straight away. Its positive button opens the notification
 * settings through NotificationHelper, and the dialog is kept in a property so the caller can
 * reach it.
 */
package app.dialog

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import i18n.Localization
import notification.NotificationHelper

/** Explains how to turn notifications on; constructing it shows it. */
class NotificationHelpDialog(activity: FragmentActivity) {
    /**
     * This property is initialised before the init block below runs, so show() always finds the
     * built dialog.
     */
    val dialog: AlertDialog = AlertDialog.Builder(activity)
        .setTitle(Localization.translate("Notifications are disabled"))
        .setMessage(Localization.translate("To see the current temperature in the Status Bar, allow notifications in the app settings."))
        .setPositiveButton(Localization.format("Open {0}", Localization.getSettingsTitle())) { _, _ ->
            NotificationHelper.openSettings(activity)
        }
        .setNegativeButton(Localization.translate("Cancel"), null)
        .setCancelable(true)
        .create()

    init {
        dialog.show()
    }
}
