/*
 * Points the user to the radar button. The hint is titled Radar when the selected location is in
 * the USA or in a country LocationConstants marks for radar, and Map otherwise. The init block
 * sets the launch name, button id and a two-line title, and the launch target is the radar label
 * from controls.
 */
package app.guide

import i18n.Localization
import ui.TextLabel
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationConstants
import yo.lib.mp.model.location.LocationInfoCollection

class RadarButtonGuide(controller: AndroidGuideController) : ButtonGuide(controller) {

    private fun useRadar(): Boolean {
        val locationManager = YoModel.locationManager
        // checkNotNull throws if the selected id cannot be resolved, so constructing this guide
        // needs a resolvable selected location.
        val id = checkNotNull(locationManager.resolveId(locationManager.selectedId))
        val info = LocationInfoCollection.get(id)
        return info.isUsa || LocationConstants.isForecaRadarCountry(info.countryId)
    }

    init {
        setLaunchName("radar_button_guide_launch")
        setButtonId("radarButton")
        val useRadar = useRadar()
        val mapText = Localization.get("Map")
        val title: String = if (useRadar) Localization.get("Radar") else mapText
        setTitle(title + "\n" + Localization.get("See where rain and clouds are moving."))
    }

    override fun getLaunchTarget(): TextLabel? {
        return controls.radarLabel
    }
}
