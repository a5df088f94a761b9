/*
 * Shows a dialog asking the user to allow exact alarms, but only when Permissions reports they
 * cannot already be scheduled. The init block sets launchImmediately, so onLaunch runs that check
 * right away. Closing the dialog in any way fires the dismiss listener, which finishes the guide.
 * Disposing the guide dismisses a dialog that is still open.
 */
package app.guide

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import alarm.AlarmDialogs
import permission.Permissions

class ExactAlarmGuide(guideController: AndroidGuideController) : TimedGuide(guideController) {
    private var dialog: AlertDialog? = null

    init {
        this.launchImmediately = true
    }

    @SuppressLint("InlinedApi")
    private fun showExactAlarmDialog() {
        val activity = host.window.fragment.requireActivity()
        dialog = AlarmDialogs.createExactAlarmDialog(activity) {
            // The exact-alarm settings action exists only from Android 12 (S), so reaching this
            // callback on an older release throws IllegalStateException.
            check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            activity.startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM))
        }.apply {
            setOnDismissListener { onDialogDismissed(it) }
        }
        dialog?.show()
    }

    private fun onDialogDismissed(dialog: DialogInterface?) {
        finish()
    }

    override fun onLaunch() {
        val context = host.window.context
        if (Permissions.canScheduleExactAlarms(context)) {
            return
        }
        showExactAlarmDialog()
    }

    override fun onDispose() {
        dialog?.apply {
            dismiss()
            // Clearing the field means a second dispose finds nothing to dismiss.
            dialog = null
        }
    }
}
