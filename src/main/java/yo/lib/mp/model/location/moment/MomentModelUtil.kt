/*
 * Builds localized one-line labels for a moment's day length, sunrise and sunset, each reading the
 * sunrise/sunset pair from the model's day. Every method needs that pair to be present and throws
 * IllegalStateException when it is null. Any missing time is shown as the lowercase translation of
 * "Absent".
 */
package yo.lib.mp.model.location.moment

import time.HoursFormat
import time.TimeSettings
import time.TimeUtils

import time.SunRiseSetTime

import i18n.Localization

object MomentModelUtil {
    @JvmStatic
    fun formatDayLength(momentModel: MomentModel): String {
        val day = momentModel.day
        val dayLength = Localization.translate("Day Length")
        // checkNotNull throws IllegalStateException here if the day has no sunrise/sunset data.
        val sunRiseSetTime: SunRiseSetTime = checkNotNull(day.sunRiseSetTime)
        val sunrise: Long = sunRiseSetTime.sunrise
        val sunset: Long = sunRiseSetTime.sunset
        val value = if (TimeUtils.isAbsent(sunrise) || TimeUtils.isAbsent(sunset)) {
            Localization.translate("Absent").lowercase()
        } else {
            // minutes since midnight; the difference wraps around a full day
            val t = ((TimeUtils.hours(sunrise) * 60).toFloat() + TimeUtils.minutes(sunrise))
            val t2 = ((TimeUtils.hours(sunset) * 60).toFloat() + TimeUtils.minutes(sunset))
            // Adding 1440 keeps the difference positive: sunrise 06:30 (390) and sunset 20:15
            // (1215) give 825 minutes, or 13.75 hours; sunrise 22:00 (1320) and sunset 02:00 (120)
            // give 240 minutes, or 4 hours.
            HoursFormat.format(((t2 + 1440 - t) % 1440 / 60.toFloat()))
        }
        return "$dayLength $value"
    }

    @JvmStatic
    fun formatSunrise(momentModel: MomentModel): String {
        val day = momentModel.day
        val sunRiseSetTime: SunRiseSetTime = checkNotNull(day.sunRiseSetTime)
        val sunrise = sunRiseSetTime.sunrise
        // A sunrise of exactly 0 is treated as absent.
        val value = if (sunrise != 0L) {
            TimeSettings.current().format(sunrise, false, true)
        } else Localization.translate("Absent").lowercase()
        return "${Localization.translate("Sunrise")} $value"
    }

    @JvmStatic
    fun formatSunset(momentModel: MomentModel): String {
        val day = momentModel.day
        val sunRiseSetTime: SunRiseSetTime = checkNotNull(day.sunRiseSetTime)
        val sunset = sunRiseSetTime.sunset
        // A sunset of exactly 0 is treated as absent, as in formatSunrise.
        val value = if (sunset != 0L) {
            TimeSettings.current().format(sunset, false, true)
        } else Localization.translate("Absent").lowercase()
        return "${Localization.translate("Sunset")} $value"
    }
}
