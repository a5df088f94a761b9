/*
 * Shows a subscription promo dialog as soon as the guide starts, because init sets
 * launchImmediately. The subscribe button opens the subscription screen through the main fragment,
 * and the secondary action finishes the guide. The first showing logs an analytics event and
 * records the offer in GeneralOptions. Disposing the guide dismisses the dialog if one was shown.
 */
package app.guide

import android.content.Context
import android.text.SpannableStringBuilder
import core.Analytics
import app.main.MainFragment
import navigation.Navigation
import promo.PromoDialog
import yo.app.R
import yo.lib.mp.model.options.GeneralOptions

class RuStoreSubscriptionGuide(controller: AndroidGuideController) : TimedGuide(controller) {
    private var dialog: PromoDialog? = null

    init {
        launchImmediately = true
    }

    override fun onLaunch() {
        val mainFragment = controller.mainFragment
        val context = mainFragment.requireContext()
        val dialog = RuStoreSubscriptionDialog(context, mainFragment)
        dialog.show()
        // Kept so onDispose can close the dialog; it stays null until onLaunch runs.
        this.dialog = dialog
    }

    override fun onDispose() {
        dialog?.dismiss()
    }

    private inner class RuStoreSubscriptionDialog(context: Context, private val mainFragment: MainFragment) :
        PromoDialog(context) {
        init {
            setTitle("Подписка на YoWindow в RuStore заработала")
            val message = SpannableStringBuilder()
            message.append("Без рекламы. Без ограничений.")
            setMessage(message)
            setButtonText("Подписаться")
            setImage(R.drawable.all_landscapes_available)
        }

        override fun onSubscribeClicked() {
            val context = mainFragment.requireContext()
            val intent = Navigation.subscriptionIntent(context, 0)
            mainFragment.startActivity(intent)
        }

        /** Closing the offer in any way ends the guide. */
        override fun onSecondaryAction() {
            finish()
        }

        override fun onShown() {
            super.onShown()
            // isFirstShow limits the analytics event and the offered flag to the first showing of
            // this dialog.
            if (isFirstShow) {
                Analytics.logEvent("ru_subscription_offer_seen", null)
                GeneralOptions.setRuSubscriptionOffered(true)
            }
        }
    }
}
