package time

import kotlin.math.roundToInt

object HoursFormat {
    /** A duration in hours as "H:MM", e.g. 6.5 gives "6:30". */
    @JvmStatic
    fun format(hours: Float): String {
        // Rounding to whole minutes first keeps the minutes below 60. For example 1.999 h is
        // 119.94 min, which rounds to 120 and gives "2:00", not "1:60".
        val totalMinutes = (hours * 60f).roundToInt()
        val h = totalMinutes / 60
        val m = totalMinutes % 60
        return h.toString() + ":" + m.toString().padStart(2, '0')
    }
}
