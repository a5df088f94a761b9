/*
 * Shifts the time stamps in weather JSON by one millisecond delta and returns a rebuilt
 * JsonObject. Nested objects are copied into mutable maps, edited through JsonUtil and TimeUtils,
 * and wrapped back into the result. The current-weather function aligns the observation time with
 * nowTime. The forecast function moves the first interval onto the current local day.
 */
package yo.lib.mp.model.debug

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil
import time.TimeUtils

object DebugWeatherUtil {
    @JvmStatic
    fun adjustCurrentDomStartTime(json: JsonObject, nowTime: Long): JsonObject {
        val map = json.toMutableMap()
        val obsTime = TimeUtils.parseTime(JsonUtil.getString(JsonUtil.getObject(json, "observationTime"), "value"))
        // The delta moves the observation time onto nowTime: observation 10:00 and now 14:30 add
        // 4.5 h to downloadTime and updateTime, and observationTime itself stays as it was.
        val delta = nowTime - obsTime
        JsonUtil.setString(map, "downloadTime", TimeUtils.formatTime(
            TimeUtils.parseTime(JsonUtil.getString(json, "downloadTime")) + delta))

        val updateTimeValue = TimeUtils.parseTime(JsonUtil.getString(JsonUtil.getObject(json, "updateTime"), "value")) + delta
        val updateTime = checkNotNull(JsonUtil.getObject(json, "updateTime"))
        // updateTime is nested, so its value is rewritten in a copied inner map, and that copy
        // replaces the original entry.
        val mapUT = updateTime.toMutableMap()
        JsonUtil.setString(mapUT, "value", TimeUtils.formatTime(updateTimeValue))
        map["updateTime"] = JsonObject(mapUT)

        return JsonObject(map)
    }

    @JvmStatic
    fun adjustForecastDomStartTime(json: JsonObject?, offsetHours: Float): JsonObject? {
        // A null forecast passes through as null.
        if (json == null) return null
        val map = json.toMutableMap()
        val intervalsElt = checkNotNull(JsonUtil.getObject(json, "intervals"))
        val intervalsMap = intervalsElt.toMutableMap()
        // intervalsMap is still written after being wrapped here, both by the interval array below
        // and by the block's finish near the end.
        map["intervals"] = JsonObject(intervalsMap)
        val intervals = checkNotNull(JsonUtil.getArray(intervalsElt, "interval"))
        val intervalsList = intervals.toMutableList()
        // The list is emptied here and refilled in the loop with shifted copies of each interval.
        intervalsList.clear()
        JsonUtil.setElement(intervalsMap, "interval", JsonArray(intervalsList))
        // The first interval's start sets the reference day, and an empty interval array fails on
        // this index.
        val start0 = JsonUtil.getString(intervals[0] as JsonObject, "start")
        val t0 = TimeUtils.parseTime(start0)
        // Move the first interval to the same time of day on the current local date
        val now = TimeUtils.getDayStart(TimeUtils.getLocalNow(offsetHours))
        // For example, a local day start 3 days after t0's day start with offsetHours 2 gives a
        // delta of 72 h minus 2 h, which is 70 h, applied to every time below.
        val delta = now - TimeUtils.getDayStart(t0) - (TimeUtils.HOUR_MS * offsetHours).toLong()
        for (i in 0 until intervals.size) {
            val interval = intervals[i] as JsonObject
            val start = JsonUtil.getString(interval, "start")
            val nextStart = TimeUtils.parseTime(start) + delta
            val nextInterval = interval.toMutableMap()
            JsonUtil.setString(nextInterval, "start", TimeUtils.formatTime(nextStart))
            intervalsList.add(JsonObject(nextInterval))
            val finish = JsonUtil.getString(interval, "finish")
            if (finish != null) {
                val nextFinish = TimeUtils.parseTime(finish) + delta
                // nextInterval is written here after it was already wrapped and added to the list.
                JsonUtil.setString(nextInterval, "finish", TimeUtils.formatTime(nextFinish))
            }
        }
        JsonUtil.setString(map, "downloadTime", TimeUtils.formatTime(
            TimeUtils.parseTime(JsonUtil.getString(json, "downloadTime")) + delta))
        JsonUtil.setString(intervalsMap, "finish", TimeUtils.formatTime(TimeUtils.parseTime(JsonUtil.getString(intervalsElt, "finish")) + delta))

        // updateTime, lastUpdateTime and nextUpdateTime each get their nested value shifted by the
        // delta through a copied inner map.
        val updateTimeValue = TimeUtils.parseTime(JsonUtil.getString(JsonUtil.getObject(json, "updateTime"), "value")) + delta
        val updateTime = checkNotNull(JsonUtil.getObject(json, "updateTime"))
        val mapUpdateTime = updateTime.toMutableMap()
        JsonUtil.setString(mapUpdateTime, "value", TimeUtils.formatTime(updateTimeValue))
        map["updateTime"] = JsonObject(mapUpdateTime)

        val lastUpdateTimeValue = TimeUtils.parseTime(JsonUtil.getString(JsonUtil.getObject(json, "lastUpdateTime"), "value")) + delta
        val lastUpdateTime = checkNotNull(JsonUtil.getObject(json, "lastUpdateTime"))
        val mapLastUpdateTime = lastUpdateTime.toMutableMap()
        JsonUtil.setString(mapLastUpdateTime, "value", TimeUtils.formatTime(lastUpdateTimeValue))
        map["lastUpdateTime"] = JsonObject(mapLastUpdateTime)

        val nextUpdateTimeValue = TimeUtils.parseTime(JsonUtil.getString(JsonUtil.getObject(json, "nextUpdateTime"), "value")) + delta
        val nextUpdateTime = checkNotNull(JsonUtil.getObject(json, "nextUpdateTime"))
        val mapNextUpdateTime = nextUpdateTime.toMutableMap()
        JsonUtil.setString(mapNextUpdateTime, "value", TimeUtils.formatTime(nextUpdateTimeValue))
        map["nextUpdateTime"] = JsonObject(mapNextUpdateTime)

        return JsonObject(map)
    }
}
