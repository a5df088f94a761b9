/*
 * Shows a new-feature dialog announcing the free weather map. Confirming queues a RadarButtonGuide
 * that launches immediately. The secondary action finishes the guide only if it was launched. The
 * tertiary action records the feature as seen and logs an analytics event, but only after the
 * dialog was actually shown.
 */
package app.guide

import i18n.Localization

import core.Analytics

import yo.app.R

import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

class RadarPromoController(host: AndroidGuideController) : NewFeatureGuide(host) {
    init {
        dialog.setTitle(Localization.translate("Weather map is free now"))
        dialog.setMessage(Localization.translate("See where rain and clouds are moving.") + " " + Localization.translate("No limits!"))
        dialog.setButtonLabel(Localization.translate("Next"))
        dialog.setImageResource(R.drawable.radar_preview)
        dialog.setImageUrl("http://" + YoModel.getRootDomain() + "/img/forever/radar_preview", "ru")
    }

    override fun onConfirm() {
        val guide = RadarButtonGuide(getWindow().getGuideController())
        // Makes the added guide start right away instead of waiting for its usual trigger.
        guide.launchImmediately = true
        getWindow().getGuideController().addGuide(guide)
    }

    override fun onSecondaryAction() {
        if (!isLaunched) return

        finish()
    }

    override fun onTertiaryAction() {
        if (!dialog.wasShown()) return

        GeneralOptions.markFeatureSeen("unlimitedRadar")
        Analytics.logEvent("unlimited_radar_seen", null)
    }
}
