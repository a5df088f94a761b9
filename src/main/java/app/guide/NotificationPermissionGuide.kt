/*
 * Requests the notification permission after a feature dialog that launches immediately.
 * Dismissing that dialog after it was seen, or with its action chosen, sends a single-permission
 * request through the main fragment's permission controller. The callback tells the notification
 * controller that the permission changed, shows a help dialog on denial, and finishes the guide.
 * Disposing the guide disposes the dialog.
 */
package app.guide

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.text.SpannableStringBuilder
import core.Logger
import app.dialog.FeatureDialog
import app.dialog.NotificationHelpDialog
import yo.lib.mp.model.YoModel
import i18n.Localization
import app.menu.PermissionCallback
import yo.app.R
import yo.lib.mp.model.options.GeneralOptions

class NotificationPermissionGuide(controller: AndroidGuideController) : TimedGuide(controller) {
    private var permissionDialog: FeatureDialog? = null

    init {
        launchImmediately = true
    }

    private inner class NotificationPromptDialog(context: Context) : FeatureDialog(context) {
        init {
            setTitle(Localization.get("Temperature in Status Bar"))
            val summary = SpannableStringBuilder()
            val part = Localization.get("Allow YoWindow to show notifications")
            summary.append(part)
            setSummary(summary)
            setDetails(Localization.get("Required to display the current temperature in the Status Bar"))
            setButtonText(Localization.get("Next"))
            setImageResource(R.drawable.temperature_status)
        }

        override fun doDialogDismiss() {
            super.doDialogDismiss()
            Logger.log("doDialogDismiss(), isSeen=" + isSeen() + ", isActionSelected=" + isActionSelected())
            // Any other dismissal makes no request.
            if (isSeen() || isActionSelected()) {
                requestPermission()
            }
        }
    }

    protected override fun onLaunch() {
        val context = host.getMainFragment().requireContext()
        val dialog = NotificationPromptDialog(context)
        dialog.show()
        permissionDialog = dialog
    }

    fun requestPermission() {
        // The requested flag is stored before the system prompt, so it stays set even if no result
        // arrives.
        GeneralOptions.setNotificationPermissionRequested(true)
        val mainFragment = host.getMainFragment()
        mainFragment.getPermissionUiController().requestPermissions(
            1, arrayOf<String?>(Manifest.permission.POST_NOTIFICATIONS), permissionCallback)
    }


    private val permissionCallback = object : PermissionCallback {
        override fun onResult(grantResults: IntArray) {
            // An empty result array finishes the guide without notifying the notification
            // controller or showing help.
            if (grantResults.isEmpty()) {
                finish()
                return
            }
            val grantResult = grantResults[0]
            Logger.log("onPostNotificationPermissionCallback(), resultCode=" + grantResult)
            YoModel.getInstance().getNotificationController().onPermissionChanged()

            // Only an explicit denial shows help. A granted result finishes directly.
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                showNotificationHelp()
            }

            finish()
        }
    }


    private fun showNotificationHelp() {
        val activity = host.getMainFragment().requireActivity()
        // Constructing the dialog is the whole call, and the instance is not kept.
        NotificationHelpDialog(activity)
    }

    protected override fun onDispose() {
        permissionDialog?.dispose()
    }

}
