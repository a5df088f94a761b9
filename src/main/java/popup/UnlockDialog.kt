package popup

import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.main.MainFragment
import i18n.Localization
import navigation.Navigation
import rs.lib.mp.event.Signal

/**
 * Offers to unlock a landscape. Each button is shown when its text is set: unlock (opens the
 * purchase screen), try for the trial days (setEffect), rewarded trial, select another landscape,
 * no, and close. onClose is dispatched whenever the dialog is dismissed.
 */
class UnlockDialog(
    private val fragment: MainFragment,
    private val title: String,
    private val message: String?,
    val mode: Int
) {
    /** code: 2, 5 and 6 grant no reward; reward: the rewarded trial days. */
    class Result(@JvmField val code: Int, @JvmField val reward: Int)

    var trialOver = false
    var yesButtonText: String? = null
    var noButtonText: String? = null
    var rewardedButtonText: String? = null
    var selectButtonText: String? = null
    var negativeButtonVisible = true
    var closeButtonVisible = true
    var checkboxVisible = false
    var drawableId = -1
    val onClose = Signal<Any>()
    lateinit var alertDialog: AlertDialog
        private set

    private var trialDays = 0
    private var onRewardedResult: ((Result) -> Unit)? = null
    private var onSelect: (() -> Unit)? = null
    private var onCancel: (() -> Unit)? = null

    /** Fills the button texts that are still unset with their defaults. */
    fun prepare() {
        if (yesButtonText == null) yesButtonText = Localization.translate("Unlock landscape")
        if (noButtonText == null) noButtonText = Localization.translate("Cancel")
    }

    fun setOnRewardedResult(callback: (Result) -> Unit) {
        onRewardedResult = callback
    }

    fun setOnSelect(callback: () -> Unit) {
        onSelect = callback
    }

    fun setOnCancel(callback: () -> Unit) {
        onCancel = callback
    }

    /** The landscape can be tried for this many days; 0 offers no trial. */
    fun setEffect(trialDaysCounter: Int) {
        trialDays = trialDaysCounter
    }

    fun open(onOpen: () -> Unit) {
        prepare()
        val activity = fragment.requireActivity()
        val content = LinearLayout(activity)
        content.orientation = LinearLayout.VERTICAL
        val padding = (16 * activity.resources.displayMetrics.density).toInt()
        content.setPadding(padding, padding / 2, padding, 0)
        if (message != null) {
            content.addView(TextView(activity).apply { text = message })
        }
        fun addButton(text: String?, action: () -> Unit) {
            if (text == null) return
            content.addView(Button(activity).apply {
                this.text = text
                setOnClickListener { action() }
            })
        }
        addButton(yesButtonText) {
            fragment.startActivity(Navigation.subscriptionIntent(activity, 0))
            alertDialog.dismiss()
        }
        if (!trialOver && trialDays > 0) {
            addButton(Localization.formatTrialOffer(trialDays)) { alertDialog.dismiss() }
        }
        addButton(rewardedButtonText) {
            alertDialog.dismiss()
            // No rewarded video can be loaded in this app, so the reward is never granted.
            onRewardedResult?.invoke(Result(RESULT_NOT_AVAILABLE, 0))
        }
        addButton(selectButtonText) { onSelect?.invoke() }
        if (negativeButtonVisible) addButton(noButtonText) { alertDialog.dismiss() }
        if (closeButtonVisible) addButton(Localization.translate("Close")) { alertDialog.dismiss() }

        val builder = AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(content)
            .setCancelable(true)
            .setOnCancelListener { onCancel?.invoke() }
            .setOnDismissListener { onClose.dispatch(this) }
        if (drawableId > 0) builder.setIcon(drawableId)
        alertDialog = builder.create()
        alertDialog.show()
        onOpen()
    }

    companion object {
        /** One of the codes (2, 5, 6) that grant no reward. */
        const val RESULT_NOT_AVAILABLE = 5
    }
}
