package yo.lib.mp.model.location

import time.TimeUtils

/** The weather downloads of a location. No network is reached; load requests are recorded. */
class LocationWeather {
    val current = WeatherRecord()
    val forecast = WeatherRecord()
}

class WeatherRecord {
    /**
     * Both stay 0 until callers set them.
     */
    var downloadGmt: Long = 0L
    var downloadLongtermGmt: Long = 0L

    var loadRequestCount = 0
        private set
    var lastLoadRequestGmt: Long = 0L
        private set

    /**
     * Records the request: the count goes up by one and its time is stamped with TimeUtils.now().
     */
    fun loadWeather(manual: Boolean, ageLimitMs: Long, background: Boolean) {
        loadRequestCount++
        lastLoadRequestGmt = TimeUtils.now()
    }
}
