package time

import core.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.TimeZone

/**
 * Time maths on epoch milliseconds. 0 is the unset (undefined, absent) value. Calendar and
 * clock fields are read in UTC: a location's local time is kept as UTC-based milliseconds
 * (see [getLocalNow]); only [isNewDay] uses the device's own day.
 */
object TimeUtils {
    /**
     * An instant exactly at epoch 0 cannot be told apart from unset.
     */
    const val UNSET = 0L
    const val DAY_MS = 86_400_000L
    const val HOUR_MS = 3_600_000L

    /**
     * DateTimeFormatter is immutable, so one instance serves every call.
     */
    private val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")

    @JvmStatic
    fun now(): Long = Clock.now()

    /** The current epoch time (GMT). */
    @JvmStatic
    fun getCurrentGmt(): Long = Clock.now()

    @JvmStatic
    fun isUnset(ms: Long): Boolean = ms == UNSET

    @JvmStatic
    fun isUndefined(ms: Long): Boolean = ms == UNSET

    @JvmStatic
    fun isAbsent(ms: Long): Boolean = ms == UNSET

    /** True when [timestamp] falls on an earlier calendar day (device time zone) than now. */
    @JvmStatic
    fun isNewDay(timestamp: Long): Boolean {
        val zone = ZoneId.systemDefault()
        // A timestamp later than now is never a new day.
        val day = Instant.ofEpochMilli(timestamp).atZone(zone).toLocalDate()
        val today = Instant.ofEpochMilli(now()).atZone(zone).toLocalDate()
        return day.isBefore(today)
    }

    /** The start (00:00 UTC) of the day that holds [ms]. */
    @JvmStatic
    fun getDayStart(ms: Long): Long = Math.floorDiv(ms, DAY_MS) * DAY_MS

    /** Now in a place [offsetHours] from UTC, as UTC-based milliseconds. */
    @JvmStatic
    fun getLocalNow(offsetHours: Float): Long = now() + (offsetHours * HOUR_MS).toLong()

    /** "2024-05-01" (or a full date-time) to the epoch ms of that day's start in UTC; null gives unset. */
    @JvmStatic
    fun parseDate(s: String?): Long {
        if (s.isNullOrBlank()) return UNSET
        val text = s.trim()
        // A longer text is read as a date-time and cut back to its UTC day start. The two parsers
        // hand off on length, so neither calls back into the other.
        if (text.length > 10) return getDayStart(parseTime(text))
        // A text that is not an ISO date throws DateTimeParseException.
        return LocalDate.parse(text).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
    }

    /**
     * An ISO-8601 date-time to epoch ms: "2024-05-01T10:00:00Z", with an offset ("+03:00"), or
     * without a zone (read as UTC); seconds are optional. Null gives unset.
     */
    @JvmStatic
    fun parseTime(s: String?): Long {
        if (s.isNullOrBlank()) return UNSET
        val text = s.trim()
        if (text.length <= 10) return parseDate(text)
        return try {
            // OffsetDateTime needs a zone or offset. Without one it throws, and the text is read
            // as UTC local time.
            OffsetDateTime.parse(text).toInstant().toEpochMilli()
        } catch (e: Exception) {
            // If this parse fails too, its exception goes to the caller.
            LocalDateTime.parse(text).toInstant(ZoneOffset.UTC).toEpochMilli()
        }
    }

    /** Epoch ms to "2024-05-01T10:00:00Z", the form [parseTime] reads. */
    @JvmStatic
    fun formatTime(ms: Long): String = timeFormat.format(Instant.ofEpochMilli(ms).atOffset(ZoneOffset.UTC))

    private fun utc(ms: Long): Calendar {
        // A new calendar on each call, so no calendar is shared between callers.
        val c = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        c.timeInMillis = ms
        return c
    }

    /** The full year of [ms]. */
    @JvmStatic
    fun getYear(ms: Long): Int = utc(ms).get(Calendar.YEAR)

    /** The 0-based month of [ms] (January = 0). */
    @JvmStatic
    fun getMonth(ms: Long): Int = utc(ms).get(Calendar.MONTH)

    /** The day of the month of [ms] (1..31): the day's offset within its month, 1-based. */
    @JvmStatic
    fun getOffset(ms: Long): Int = utc(ms).get(Calendar.DAY_OF_MONTH)

    /** The hour of the day (0..23) of [ms]. */
    @JvmStatic
    fun hours(ms: Long): Int = utc(ms).get(Calendar.HOUR_OF_DAY)

    /** The minute of the hour (0..59) of [ms]. */
    @JvmStatic
    fun minutes(ms: Long): Int = utc(ms).get(Calendar.MINUTE)
}
