/*
 * Offers one landscape through the inherited feature dialog. Construction fills the dialog with
 * the icon, the landscape's localized manifest name, a summary and a button label. Confirming
 * selects that landscape in the host window, and the secondary action finishes the guide only
 * while it is active.
 */
package app.guide

import core.Analytics
import i18n.Localization
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.options.GeneralOptions

class NewLandscapeOfferGuide(host: AndroidGuideController, private val landscapeId: String, iconResId: Int) :
    NewFeatureGuide(host) {
    var featureId: String = landscapeId

    init {
        dialog.setImageResource(iconResId)
        // The cast throws if the collection returns no LandscapeInfo for this id, and checkNotNull
        // throws if the manifest has no name.
        val info = LandscapeInfoCollection.get(landscapeId) as LandscapeInfo
        dialog.setTitle(Localization.get(checkNotNull(info.getManifest().name)))
        dialog.setSummary(Localization.get("New landscape"))
        dialog.setButtonText(Localization.get("Open"))
    }

    override fun onConfirm() {
        val window = host.window
        window.selectLandscape(landscapeId, false)
    }

    protected override fun onSecondaryAction() {
        if (this.isActive) {
            finish()
        }
    }

    protected override fun onTertiaryAction() {
        // Only a dialog that was actually seen marks the feature seen and logs the offer, keyed by
        // featureId.
        if (dialog.isSeen()) {
            GeneralOptions.markFeatureSeen(featureId)
            val data = HashMap<String, String>()
            data.put("featureId", featureId)
            Analytics.logEvent("new_landscape_offered", data)
        }
    }
}
