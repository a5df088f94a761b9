package yo.lib.mp.model.location.moment

import java.util.TimeZone
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import time.TimeUtils

/**
 * The shown moment: live (now) or a fixed local day and time. Local times are wall-clock
 * milliseconds of the device time zone; 0 means unset.
 */
class Moment {
    @JvmField
    val onChange = Signal<Event>()

    private var live = true
    private var localDay = 0L
    private var localTime = 0L

    /** Day start in local milliseconds. */
    fun setLocalDay(day: Long) {
        localDay = day
        live = false
    }

    /** Time of day in milliseconds (a whole timestamp counts by its time of day). */
    fun setLocalTime(time: Long) {
        localTime = time
        live = false
    }

    /**
     * setLive(false) keeps a day and time set before; setLive(true) clears both.
     */
    fun setLive(value: Boolean) {
        live = value
        if (live) {
            localDay = 0L
            localTime = 0L
        }
    }

    fun isLive(): Boolean = live

    /**
     * The setters dispatch nothing; this announces the change.
     */
    fun apply() {
        onChange.dispatch(Event("change"))
    }

    fun getLocalTimeMillis(): Long {
        val now = TimeUtils.now()
        val localNow = now + offset(now)
        if (live) return localNow
        // Values are cut to whole days with floorMod. With localDay = 3 days + 5 h the day is 3
        // days; with localTime = 1 day + 2 h the time is 2 h, giving 3 days + 2 h. An unset day or
        // time comes from local now.
        val day = if (localDay != 0L) localDay - Math.floorMod(localDay, DAY_MS) else localNow - Math.floorMod(localNow, DAY_MS)
        val time = if (localTime != 0L) Math.floorMod(localTime, DAY_MS) else Math.floorMod(localNow, DAY_MS)
        return day + time
    }

    /** The moment in GMT milliseconds. */
    fun getTimeMillis(): Long {
        if (live) return TimeUtils.now()
        val local = getLocalTimeMillis()
        // The offset is looked up at the local value; at UTC+2, local 14:00 gives 12:00 GMT.
        return local - offset(local)
    }

    private fun offset(gmt: Long): Long = TimeZone.getDefault().getOffset(gmt).toLong()

    companion object {
        private const val DAY_MS = 24 * 60 * 60 * 1000L
    }
}
