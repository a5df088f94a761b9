/*
 * Warns the user when alarms exist but their notifications are blocked, and offers a button that
 * opens notification settings. shouldShowAlarmGuide makes the decision from the API level, the
 * stored alarm count, notification and channel state, and a timestamp in GeneralOptions. onLaunch
 * stamps that timestamp with the current time before showing the dialog, and the guide finishes
 * when the dialog is dismissed.
 */
package app.guide

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import androidx.appcompat.app.AlertDialog
import alarm.Alarms
import i18n.Localization
import notification.NotificationHelper
import time.TimeUtils
import yo.app.R
import yo.lib.mp.model.options.GeneralOptions

/**
 * Shows alarm status guide.
 */
class AlarmClockGuide(host: AndroidGuideController) : TimedGuide(host) {

  /**
   * Stamping before the dialog appears means the one-day wait in shouldShowAlarmGuide starts now,
   * even if the dialog is never answered.
   */
  override fun onLaunch() {
    val d = TimeUtils.now()
    GeneralOptions.alarmNotificationDisabledGuide.timestamp = d
    showAlarmGuide()
  }

  private fun showAlarmGuide() {
    val activity = host.mainFragment.requireActivity()
    val alertDialogBuilder: AlertDialog.Builder = buildAlarmDialog(activity, true)

    // Skip, the settings button and cancelling all dismiss an AlertDialog, so this listener is the
    // one place where the guide finishes.
    alertDialogBuilder.setOnDismissListener {
      onAlarmGuideDismissed(it)
    }

    val createAlertDialog = alertDialogBuilder.create()
    createAlertDialog.show()
  }

  private fun onAlarmGuideDismissed(dialogInterface: DialogInterface) {
    finish()
  }

  companion object {

    private fun ignoreAlarmDialog(dialog: DialogInterface, which: Int) {
    }

    private fun openClockSettings(activity: Activity, dialog: DialogInterface, which: Int) {
      NotificationHelper.openSettings(activity)
    }

    /**
     * The Skip button only closes the dialog, while the positive button is always added and opens
     * notification settings. The builder is returned uncreated so that callers can attach their
     * own listeners before showing it.
     */
    @JvmStatic
    @TargetApi(Build.VERSION_CODES.Q)
    fun buildAlarmDialog(activity: Activity, allowSkip: Boolean): AlertDialog.Builder {
      val alertTitle = Localization.translate("Alarm Clock")
      val builder = AlertDialog.Builder(activity)
      builder.setMessage(Localization.translate("Alarm Clock is not able to ring.") + " " + Localization.translate("Please, enable \"Alarm Clock\" notification"))
      builder.setTitle(alertTitle)
      builder.setIcon(R.drawable.ic_alarm_gray600_24dp)
      builder.setCancelable(true)
      if (allowSkip) {
        val skipTitle = Localization.translate("Skip")
        builder.setNegativeButton(skipTitle, this::ignoreAlarmDialog)
      }
      val openTitle = Localization.format("Open {0}", Localization.getSettingsTitle())
      builder.setPositiveButton(openTitle) { d: DialogInterface, i: Int -> openClockSettings(activity, d, i) }
      return builder
    }

    /**
     * Returns true only on API Q or newer, when at least one alarm exists and either app
     * notifications or the alarms channel is off. In that case the stored timestamp must also be
     * unset or at least one day old. When both notifications and the channel are enabled, the
     * stored timestamp is cleared to 0.
     */
    fun shouldShowAlarmGuide(context: Context): Boolean {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
      if (Alarms.getAlarms(context.contentResolver, null, null, null).size == 0) return false
      val notificationsEnabled = NotificationHelper.areNotificationsEnabled(context)
      val alarmChannelEnabled = NotificationHelper.isChannelEnabled(context, NotificationHelper.ALARMS_CHANNEL)
      if (notificationsEnabled && alarmChannelEnabled) {
        GeneralOptions.alarmNotificationDisabledGuide.timestamp = 0L
        return false
      }
      val currentTime = TimeUtils.now()
      val time = GeneralOptions.alarmNotificationDisabledGuide.timestamp
      if (TimeUtils.isUnset(time)) return true
      // For example, if the guide was stamped at T, a check at T plus 23 hours returns false and a
      // check at T plus 24 hours returns true.
      return currentTime - time >= TimeUtils.DAY_MS
    }
  }
}
