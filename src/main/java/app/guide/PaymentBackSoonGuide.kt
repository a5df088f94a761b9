/*
 * Shows a daily notice to free users whose license is unlocked for people, counting down the days
 * before that unlock is removed. shouldShow decides using the free state, two remote config flags
 * and the time since the stored timestamp. onLaunch updates the stored countdown and timestamp,
 * and showDialog then picks expired or remaining-days wording from them. Both values live in
 * GeneralOptions.paymentIsBackSoonRuGuide, so they outlast any one guide instance and are shared
 * by all these methods. Closing the dialog in any way finishes the guide.
 */
package app.guide

import android.content.DialogInterface
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import androidx.appcompat.app.AlertDialog
import yo.lib.mp.model.YoModel as YoApp
import core.BuildFlags as AppFlags
import core.Clock
import core.ErrorReporter
import i18n.Localization
import navigation.Navigation
import time.TimeUtils
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

class PaymentBackSoonGuide(host: AndroidGuideController) : TimedGuide(host) {
    companion object {
        /**
         * 86,400,000 ms is one day between checks in normal builds; test builds use 10,000 ms (10
         * seconds).
         */
        private val checkIntervalMs = if (AppFlags.isTestBuild) 10_000L else 86_400_000L

        fun shouldShow(): Boolean {
            if (!YoModel.isFree()) {
                return false
            }

            val now = TimeUtils.now()
            val remoteConfig = YoModel.remoteConfig

            val paymentIsBackSoonRuTimestamp = GeneralOptions.paymentIsBackSoonRuGuide.timestamp
            val isNewDay = TimeUtils.isNewDay(paymentIsBackSoonRuTimestamp)

            // Proceeds only if isNewDay is true for the stored timestamp or the interval has
            // passed. Example: on the same day in a normal build, 43,200,000 ms after the last
            // show is below 86,400,000, so this returns false.
            if (!isNewDay && now - paymentIsBackSoonRuTimestamp < checkIntervalMs) {
                return false
            }

            val license = YoApp.get().account.license
            // All four must hold: unlocked for people, no unlimited subscription,
            // payment_is_back_ru on and can_unlock_for_ru off.
            return license.isUnlockedForPeople && !license.isUnlimitedSubscribed &&
                    remoteConfig.getBoolean("payment_is_back_ru") && !remoteConfig.getBoolean("can_unlock_for_ru")
        }
    }

    private var dialogShownTime: Long = 0

    override fun onLaunch() {
        val now = TimeUtils.now()
        val isNewDay = TimeUtils.isNewDay(GeneralOptions.paymentIsBackSoonRuGuide.timestamp)
        // On a new day the countdown is set back to 7; a repeat launch on the same day lowers it
        // by one instead.
        if (isNewDay) {
            GeneralOptions.paymentIsBackSoonRuGuide.countdown = 7
        } else {
            val countdown = GeneralOptions.paymentIsBackSoonRuGuide.countdown
            GeneralOptions.paymentIsBackSoonRuGuide.countdown = countdown - 1

            // Reaching zero removes the unlock. Example: a stored 1 becomes 0 here and clears
            // isUnlockedForPeople, so shouldShow returns false while that flag stays cleared.
            if (GeneralOptions.paymentIsBackSoonRuGuide.countdown <= 0) {
                val license = YoApp.get().account.license
                license.isUnlockedForPeople = false
            }
            // A value below zero is reported as an error; the stored countdown is left as it is.
            if (GeneralOptions.paymentIsBackSoonRuGuide.countdown < 0) {
                ErrorReporter.report(IllegalStateException("paymentIsBackSoonRuGuide.countdown < 0"))
            }
        }

        // Saved after the countdown step, so isCountdownExpired in showDialog checks isNewDay
        // against the moment just stored.
        GeneralOptions.paymentIsBackSoonRuGuide.timestamp = now
        showDialog()
    }

    /**
     * True only when the countdown is at or below zero and the stored timestamp is not a new day.
     * Right after a reset to 7 this is false.
     */
    private fun isCountdownExpired(): Boolean {
        return GeneralOptions.paymentIsBackSoonRuGuide.countdown <= 0 &&
                !TimeUtils.isNewDay(GeneralOptions.paymentIsBackSoonRuGuide.timestamp)
    }

    private fun showDialog() {
        val ctrl = controller as AndroidGuideController
        val expired = isCountdownExpired()
        // Title, body and positive-button text all switch between the expired notice and the
        // remaining-days notice.
        val title = if (expired) {
            "ВРЕМЕННЫЙ доступ ко всем функциям завершен"
        } else {
            "Бесплатный период заканчивается"
        }
        val fragment = ctrl.mainFragment
        val dialogBuilder = AlertDialog.Builder(fragment.requireContext())

        val content: CharSequence
        val countdown = GeneralOptions.paymentIsBackSoonRuGuide.countdown
        if (expired) {
            content = "\nВозможность оплаты в Google Play вернулась. \nПожалуйста, поддержите проект и оплатите подписку.\n"
        }
        else {
            val builder = SpannableStringBuilder()
            builder.append("\nРанее мы временно разрешили пользоваться YoWindow бесплатно. Тогда оплата в Google Play была невозможна. Теперь подписку можно оформить. ВРЕМЕННЫЙ бесплатный период заканчивается. Пожалуйста, поддержите проект.\n\n")
            // pos marks where the days line starts, so only that appended line gets the bold span;
            // with countdown 3, the bold text is the line ending in 3.
            val pos = builder.length
            builder.append("Осталось дней: $countdown")
            builder.setSpan(StyleSpan(Typeface.BOLD), pos, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            content = builder
        }
        dialogBuilder.setMessage(content)
        dialogBuilder.setTitle(title)
        dialogBuilder.setIcon(R.drawable.ic_yowindow_circle_icon)
        dialogBuilder.setCancelable(true)
        // Both buttons close the AlertDialog automatically. Closing fires the dismiss listener, so
        // the guide finishes whichever button is pressed.
        dialogBuilder.setNegativeButton(Localization.get("Снимите ограничения")) { di: DialogInterface, i: Int ->
            openSettingsFromDialog(ctrl, di, i)
        }
        val continueText = if (expired) {
            "Продолжить"
        } else {
            "OK"
        }
        dialogBuilder.setPositiveButton(continueText) { di: DialogInterface, i: Int ->
            onDialogOkClicked(di, i)
        }

        dialogBuilder.setOnDismissListener { dialog: DialogInterface? ->
            onDialogDismissed(this, dialog)
        }
        val dialog = dialogBuilder.create()
        dialogShownTime = Clock.now()
        dialog.show()
    }

    private fun openSettingsFromDialog(ctrl: AndroidGuideController, di: DialogInterface, i: Int) {
        val activity = ctrl.mainFragment.requireActivity()
        Navigation.openScreen(activity, 0, 23)
    }

    /**
     * Empty: the automatic dismiss after the press already leads to finish.
     */
    private fun onDialogOkClicked(di: DialogInterface, i: Int) {
    }

    private fun onDialogDismissed(guide: PaymentBackSoonGuide, dialog: DialogInterface?) {
        guide.finish()
    }
}
