package time

/** How clock times are shown: 24-hour or 12-hour (am/pm). */
class TimeSettings(var is24Hour: Boolean = true) {

    /**
     * The clock time of [ms] (UTC-based, as the model keeps local times), e.g. "06:05",
     * "06:05:30" with [withSeconds], or "6:05 am" in 12-hour mode with [withAmPm].
     */
    fun format(ms: Long, withSeconds: Boolean, withAmPm: Boolean): String {
        val h = TimeUtils.hours(ms)
        val m = TimeUtils.minutes(ms)
        // floorMod keeps the seconds in 0..59 even for negative ms.
        val s = ((Math.floorMod(ms, 60_000L)) / 1000L).toInt()
        val sb = StringBuilder()
        if (is24Hour) {
            sb.append(h.toString().padStart(2, '0'))
        } else {
            // Hour 0 shows as 12 and 13 shows as 1. For example 13:05 gives "1:05 pm".
            val h12 = if (h % 12 == 0) 12 else h % 12
            sb.append(h12)
        }
        sb.append(':').append(m.toString().padStart(2, '0'))
        if (withSeconds) sb.append(':').append(s.toString().padStart(2, '0'))
        // The am/pm suffix only appears in 12-hour mode; 24-hour mode ignores withAmPm.
        if (!is24Hour && withAmPm) sb.append(if (h < 12) " am" else " pm")
        return sb.toString()
    }

    companion object {
        private val current = TimeSettings()

        @JvmStatic
        fun current(): TimeSettings = current
    }
}
