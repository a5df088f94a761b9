/*
 * Offers the full version at a discount. On launch, a subscription-powered license goes straight
 * to the subscription store screen. Otherwise a custom sale dialog is built with a localized
 * summary, a remote banner image and a "Remind Me Later" checkbox. The dialog listeners copy the
 * checkbox into remindMe. Cancelling postpones the offer, and every close tells the main fragment
 * that the native popup has closed. Both the buy button and the image open the store.
 */
package app.guide

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import app.main.MainFragment
import core.Logger
import com.squareup.picasso.Picasso
import util.ListUtils
import store.Store
import i18n.Localization
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings

class SaleGuide(host: AndroidGuideController) : TimedGuide(host) {
    private var remindMe = false
    private var firstLaunchOffer = false
    /**
     * With remindMe, the next showing is set to the current session count plus the current delta,
     * and the delta doubles. For example, count 10 and delta 5 give next 15 and delta 10. Without
     * it, the stored count stays at -1 as written by showSaleDialog.
     */
    private fun postponeOffer() {
        Logger.info("skipped, remindMe=$remindMe")
        if (remindMe) {
            val activityLaunchCount = GeneralSettings.getActivitySessionCount()
            val offerDelta = GeneralOptions.getOfferLaunchDelta("sale")
            // The old delta is read before doubling, so the next launch count uses the undoubled
            // value.
            GeneralOptions.setOfferLaunchDelta("sale", offerDelta * 2)
            GeneralOptions.setNextOfferLaunchCount("sale", activityLaunchCount + offerDelta)
        }
        finish()
    }

    private fun openStore() {
        val activity = host.mainFragment.requireActivity()
        Store.open(activity)
    }

    private fun showSaleDialog() {
        // The comparison reads the stored count before the next line overwrites it with -1.
        firstLaunchOffer = GeneralOptions.getNextOfferLaunchCount("sale") == 0L
        // Only a remind-me cancel writes a new count after this point.
        GeneralOptions.setNextOfferLaunchCount("sale", -1)
        val activity = window.fragment.activity!!
        val inflater = LayoutInflater.from(activity)
        val dialogView: View = inflater.inflate(R.layout.sale_dialog_layout, null)
        val discountPercent = YoModel.remoteConfig.getDiscountPercent()
        dialogView.findViewById<TextView>(R.id.name).text = "YoWindow - " + Localization.translate("Full Version")
        dialogView.findViewById<TextView>(R.id.sale).text = Localization.format("Sale! {0}% off", "" + discountPercent)
        val summaryTextView = dialogView.findViewById<TextView>(R.id.summary)
        var summary: String
        summary = """
            ${Localization.translate("No ads, no limitations, all landscapes available")}
            - ${Localization.translate("Forecast in notification area")}
            """.trimIndent()
        // When that phrase has its own translation, a three-item bullet list replaces the two-line
        // summary.
        if (Localization.findTranslation("Forecast in notification area") != null) {
            summary = """
                - ${Localization.translate("No advertising")}
                - ${Localization.translate("All landscapes available")}
                - ${Localization.translate("Forecast in notification area")}
                """.trimIndent()
        }
        summaryTextView.text = summary
        val checkBox = dialogView.findViewById<CheckBox>(R.id.alert_checkbox)
        checkBox.visibility = View.VISIBLE
        // The box starts checked, so cancelling without touching it counts as remind-me.
        checkBox.isChecked = true
        checkBox.text = Localization.translate("Remind Me Later")
        val context = window.context
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        builder.setView(dialogView).setCancelable(true)
        val dialog: Dialog = builder.create()
        val addButton = dialogView.findViewById<Button>(R.id.add_button)
        addButton.text = Localization.translate("Get Full Version")
        // Unlike the image click, the buy button leaves remindMe unchanged until the dismiss
        // listener copies it.
        addButton.setOnClickListener { onBuyClicked(dialog, it) }
        val image = dialogView.findViewById<ImageView>(R.id.image)
        image.setOnClickListener { onImageClicked(checkBox, dialog, it) }
        var url = "http://" + YoModel.getRootDomain() + "/img/forever/sale"
        url = url + discountPercent
        var language = Localization.getLanguage(Localization.getLocale())
        // Ukrainian uses the Russian image, and any language not in pickList falls back to
        // English.
        if ("uk" == language) {
            language = "ru"
        }
        val pickList = "en,ru,cs,de,es,fr,it,ja,kr,pl,pt,tr".split(",").toTypedArray()
        language = if (!ListUtils.contains(pickList, language)) "en" else language
        url = "$url/$language.png"
        // fit() scales the image to the ImageView's size, and the app icon shows until loading
        // completes.
        Picasso.get().load(url).fit().placeholder(R.drawable.ic_yowindow).into(image)
        dialog.setCanceledOnTouchOutside(true)
        // A cancel (back press or outside touch) is followed by a dismiss on Android, so both
        // listeners run and remindMe is read twice.
        dialog.setOnCancelListener { onSaleCancelled(checkBox, it) }
        val mainFragment = host.mainFragment
        dialog.setOnDismissListener { onSaleDismissed(checkBox, mainFragment, it) }
        // This pairs with onAfterNativePopupClosed in the dismiss listener.
        mainFragment.onBeforeNativeWindowOpen()
        dialog.show()
    }

    private fun onBuyClicked(dialog: Dialog, me: View) {
        openStore()
        dialog.dismiss()
    }

    private fun onImageClicked(checkBox: CheckBox, dialog: Dialog, me: View) {
        remindMe = checkBox.isChecked
        openStore()
        dialog.dismiss()
    }

    private fun onSaleCancelled(checkBox: CheckBox, di: DialogInterface) {
        remindMe = checkBox.isChecked
        postponeOffer()
    }

    private fun onSaleDismissed(checkBox: CheckBox, mainFragment: MainFragment, di: DialogInterface) {
        remindMe = checkBox.isChecked
        mainFragment.onAfterNativePopupClosed()
    }

    private fun checkSaleOffer() {
        val fragment: Fragment = (host as AndroidGuideController).mainFragment
        // A subscription-powered license opens the subscription screen and never shows the sale
        // dialog.
        if (YoModel.licenseManager.isSubscriptionPowered()) {
            val context: Context = fragment.requireContext()
            Store.openSubscription(context, true)
            return
        }
        showSaleDialog()
    }

    override fun onLaunch() {
        checkSaleOffer()
    }
}
