/*
 * Configures a button guide for the report-weather button, with its launch name and title, aimed
 * at the report-weather label.
 */
package app.guide

import i18n.Localization
import ui.TextLabel

class ReportWeatherButtonGuide(controller: AndroidGuideController) : ButtonGuide(controller) {

    override fun getLaunchTarget(): TextLabel? {
        return controls.reportWeatherLabel
    }

    init {
        setLaunchName("ugc_weather_button_guide_launch")
        setTitle(Localization.get("Fix Weather"))
        setButtonId("reportWeatherButton")
    }
}
