/*
 * Invites the user to add a photo landscape. Launch logs the event, overwrites the next offer
 * launch count and shows a dialog with a "Remind Me Later" checkbox. Both Add and tapping the
 * image open a LandscapeDiscoveryGuide in gallery-and-camera mode. Its finish signal decides
 * whether the offer counts as skipped, and cancelling the dialog also counts as a skip. A skip
 * with remindMe set and no photo landscape made yet grows the launch delta and schedules the next
 * offer. A skip then finishes the guide if it is still active.
 */
package app.guide

import android.app.Dialog
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import core.Analytics
import core.Logger
import onboarding.Guide
import i18n.Localization
import rs.lib.mp.event.EventListener
import yo.activity.MainActivity
import yo.app.R
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings

class PhotoLandscapeGuide(host: AndroidGuideController) : TimedGuide(host) {
    /**
     * Copied from the checkbox when the image is tapped and when the dialog is cancelled or
     * dismissed. Add reaches it through the dismissal that follows.
     */
    private var remindMe = false
    /**
     * Holds the running discovery guide and is cleared when that guide finishes.
     */
    private var guide: LandscapeDiscoveryGuide? = null
    private val guideFinishListener = PhotoLandscapeListener()

    private inner class PhotoLandscapeListener : EventListener<Guide> {
        override fun onEvent(value: Guide?) {
            val guide = checkNotNull(guide)
            Logger.log("cancelled=" + guide.isScrollDone())
            // A discovery guide whose scroll was done counts as a skip, which may reschedule the
            // offer before finishing.
            if (guide.isScrollDone()) {
                this@PhotoLandscapeGuide.recordSkip()
            }
            this@PhotoLandscapeGuide.guide = null
            // recordSkip may already have finished this guide, so a second finish is avoided.
            if (!isActive) {
                return
            }
            finish()
        }
    }

    private fun recordSkip() {
        Logger.log("skipped, remindMe=$remindMe")
        // Once a photo landscape has been made, a skip leaves the offer schedule alone, and the
        // guide still finishes.
        if (remindMe && !GeneralOptions.getWasPhotoLandscapeMade()) {
            // just postpone next offer
            val sessionCount = GeneralSettings.getActivitySessionCount()
            val delta = GeneralOptions.getOfferLaunchDelta(OFFER_NAME)
            val coeff = 2L
            // The next launch uses the old delta, and the stored delta grows for the skip after
            // it. For example, with 10 sessions and delta 0, the next offer is at count 10 and
            // delta becomes 2. On the following skip, at 20 sessions, the offer moves to 22 and
            // delta becomes 6.
            GeneralOptions.setOfferLaunchDelta(OFFER_NAME, (delta + 1) * coeff)
            GeneralOptions.setNextOfferLaunchCount(OFFER_NAME, sessionCount + delta)
        }
        if (!isActive) {
            return
        }
        finish()
    }

    private fun showDialog() {
        val activity = window.fragment.requireActivity() as MainActivity
        val dialogContentView = LayoutInflater.from(activity).inflate(R.layout.create_photo_landscape_dialog_layout, null)
        val box = dialogContentView.findViewById<CheckBox>(R.id.alert_checkbox)
        box.visibility = View.VISIBLE
        // Checked by default, so a skip reschedules unless the user unchecks it.
        box.isChecked = true
        box.text = Localization.get("Remind Me Later")
        val summaryText = Localization.get("Add your photo to YoWindow")
        val summaryView = dialogContentView.findViewById<TextView>(R.id.summary)
        summaryView.text = summaryText
        val context = window.context
        val builder = AlertDialog.Builder(context)
        builder.setView(dialogContentView).setCancelable(true)
        val dialog = builder.create()
        val addButton = dialogContentView.findViewById<Button>(R.id.add_button)
        addButton.also { it.text = Localization.get("Add") }.setOnClickListener { v -> onAddClicked(dialog, v) }
        val image = dialogContentView.findViewById<ImageView>(R.id.image)
        image.setImageDrawable(ResourcesCompat.getDrawable(activity.resources, R.drawable.eiffel_tower_512, null))
        image.setOnClickListener { v ->
            this@PhotoLandscapeGuide.onImageClicked(box, dialog, v)
        }
        // An outside touch counts as a cancel, which routes through onCancelled and records a
        // skip.
        dialog.setCanceledOnTouchOutside(true)
        dialog.setOnCancelListener { di -> onCancelled(box, di) }
        dialog.setOnDismissListener { di -> onDismissed(box, di) }
        dialog.show()
    }

    private fun onAddClicked(dialog: Dialog, v: View) {
        openLandscapeDiscovery()
        dialog.dismiss()
    }

    private fun onImageClicked(box: CheckBox, dialog: Dialog, v: View) {
        remindMe = box.isChecked
        openLandscapeDiscovery()
        dialog.dismiss()
    }

    private fun onCancelled(box: CheckBox, di: DialogInterface) {
        remindMe = box.isChecked
        recordSkip()
    }

    private fun onDismissed(box: CheckBox, di: DialogInterface) {
        remindMe = box.isChecked
    }

    protected override fun onLaunch() {
        Analytics.logEvent("photo_landscape_guide_launch", null)
        // Overwritten with -1 as soon as the offer launches. Only recordSkip stores a new launch
        // count afterwards.
        GeneralOptions.setNextOfferLaunchCount(OFFER_NAME, -1)
        showDialog()
    }

    fun openLandscapeDiscovery() {
        Analytics.logEvent("photo_landscape_button_discovery", null)

        val discoveryGuide = LandscapeDiscoveryGuide(host)
        discoveryGuide.launchImmediately = true
        discoveryGuide.setLandscapeCollectionTitle(Localization.get("Add your photo to YoWindow"))
        discoveryGuide.setGalleryAndCameraDiscovery(true)
        discoveryGuide.setButtonMode(2)
        // When discovery finishes, PhotoLandscapeListener decides whether to record a skip and
        // finishes this guide.
        discoveryGuide.finishSignal.subscribe(guideFinishListener)
        guide = discoveryGuide
        discoveryGuide.start()
    }

    companion object {
        const val OFFER_NAME: String = "photoLandscape"
    }
}
