package time

import kotlin.math.ceil
import kotlin.math.floor

/**
 * Holds one UTC instant split into calendar and clock fields, and derives a modified Julian day
 * from them on demand.
 */
class JulianDate
/**
 * @param millis epoch time in Coordinated Universal Time
 */
(millis: Long) {
    var day = 0
        private set
    private var lastSecond: Long = 0
    private var year = 0.0
    private var month = 0.0

    var offset = 0.0

    /**
     * The part of the day in hours
     */
    private var hours = 0.0

    /**
     * The part of the hour in minutes
     */
    private var minutes = 0.0

    /**
     * The part of the minute in seconds
     */
    private var seconds = 0.0
    private var julianDay = 0.0

    // A zero epoch time is skipped, so the fields keep their zero defaults.
    init {
        if (millis != 0L) {
            setTime(millis)
        }
    }

    /**
     * Calculates the modified Julian day number from the stored date and time
     *
     * @return the corresponding julian day number, cached until invalidated
     */
    fun getJulianDay(): Double {
        // NaN marks the cached value as stale; setTime and invalidate set it.
        if (!julianDay.isNaN()) {
            return julianDay
        }
        var y = year
        var m = month
        // January and February count as months 13 and 14 of the previous year, so the leap day
        // falls at the end of the counted year.
        if (m <= 2) {
            m += 12
            y -= 1
        }

        val a = 679004
        val b = truncate(y / 400)
        val c = truncate(y / 100)
        val d = truncate(y / 4)

        // offset is added as whole days, and the clock fields become a day fraction: 6:30:00 adds
        // (6 + 30/60) / 24 = 0.2708.
        julianDay = 365.0 * y - a +
                b - c + d +
                truncate(306001 * (m + 1) / 10000) +
                offset + (hours + minutes / 60 + seconds / 3600) / 24
        return julianDay
    }

    // Forces the next getJulianDay call to recompute, for example after offset is changed from
    // outside.
    fun invalidate() {
        julianDay = Double.NaN
    }

    /**
     * @param millis epoch time in Coordinated Universal Time
     */
    fun setTime(millis: Long) {
        // Nothing changes within the same second
        val second = millis / 1000
        // Calls within the same whole second return early, which also keeps the cached julian day.
        if (lastSecond == second) return
        lastSecond = second
        val day = (millis / TimeUtils.DAY_MS).toInt()
        // Year, month and offset are looked up only when the UTC day number changes.
        if (this.day != day) {
            this.day = day
            year = TimeUtils.getYear(millis).toDouble()
            month = TimeUtils.getMonth(millis) + 1.0
            offset = TimeUtils.getOffset(millis).toDouble()
        }
        // For 45,296,000 ms into the day this gives 12 h, 34 min and 56 s.
        var millisInDay = millis % TimeUtils.DAY_MS
        hours = (millisInDay / (1000 * 60 * 60)).toDouble()
        millisInDay -= (hours * 1000 * 60 * 60).toLong()
        minutes = (millisInDay / (1000 * 60)).toDouble()
        millisInDay -= (minutes * 1000 * 60).toLong()
        seconds = (millisInDay / 1000).toDouble()
        julianDay = Double.NaN
    }

    override fun toString(): String {
        return (StringBuilder().append(year).append("-").append(month).append("-").append(offset).append(" ").append(hours).append(" ")
                .append(if (minutes < 10) "0" else "").append(minutes).toString())
    }

    companion object MathHelper {
        /**
         * Keeps the remainder of value modulo magnitude, with the same sign as value.
         */
        private fun fractionalPart(value: Double, magnitude: Double): Double {
            var quotient = value / magnitude
            quotient -= truncate(quotient)
            return quotient * magnitude
        }

        /**
         * Rounds value toward zero
         *
         * @param value value that has to be rounded
         */
        fun truncate(value: Double): Double {
            // Unlike floor, -2.5 becomes -2.0 rather than -3.0.
            return if (value < 0) ceil(value) else floor(value)
        }

        /**
         * Get mean sidereal time in Greenwich, in radians
         *
         * @param jd modified julian date (UTC)
         */
        fun siderealTime(jd: Double): Double {
            var d: Double
            var t: Double
            var sec: Double
            // The whole-day part and the in-day fraction enter the polynomial separately.
            d = floor(jd)

            t = (d - 51544.5) / 36525

            sec = 24110.54841 + 8640184.812866 * t;
            sec += (1.0027379093 * (jd - d) * 86400)
            t = (jd - 51544.5) / 36525
            sec += (.093104 - 0.0000062 * t) * t * t
            // Keeps only the seconds within one day before converting to an angle of 0 to 2π.
            sec = fractionalPart(sec, 86400.0)

            return sec / 86400 * Math.PI * 2.0
        }
    }
}
