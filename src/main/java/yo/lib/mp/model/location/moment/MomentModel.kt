package yo.lib.mp.model.location.moment

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import time.SunRiseSetTime
import yo.lib.mp.model.options.DebugOptions

/** The moment shown on screen, its day and its weather. */
class MomentModel {
    @JvmField
    val onChange = Signal<Event>()

    val moment = Moment()
    val day = MomentDay()
    val weather = MomentWeather()
    val weatherController = WeatherController(this)

    fun dispose() {
        // Removes every listener of both signals, including those of other owners.
        onChange.removeAll()
        moment.onChange.removeAll()
    }
}

class MomentDay {
    /** Sunrise and sunset of the moment's day; null until known. */
    var sunRiseSetTime: SunRiseSetTime? = null
}

class MomentWeather {
    val sky = Sky()
}

class Sky {
    val clouds = Clouds()
    val precipitation = Precipitation()
}

class Clouds {
    var value: String? = null
}

class Precipitation {
    var error: String? = null
    var mode: String? = null
    var intensity: String? = null
}

/** Applies the weather to the moment: the forecast day limit and, in debug mode, a debug weather. */
class WeatherController(private val model: MomentModel) {
    /**
     * One instance is kept, so debug values survive debug mode being switched off and on;
     * debugWeather reads the option on each access.
     */
    private val debugWeatherInstance = MomentWeather()

    /** Forecast days shown; -1 means no limit. */
    var limitedDaysCount = -1
        private set

    /** The weather that replaces the real one, in debug mode only. */
    val debugWeather: MomentWeather?
        get() = if (DebugOptions.isDebugMode) debugWeatherInstance else null

    fun setLimitedDaysCount(days: Int) {
        // An unchanged count neither copies nor dispatches.
        if (limitedDaysCount == days) return
        limitedDaysCount = days
        invalidate()
    }

    /** Copies the debug weather (when on) into the moment's weather and announces the change. */
    fun invalidate() {
        val debug = debugWeather
        // Outside debug mode the real weather is left as it is.
        if (debug != null) {
            val from = debug.sky
            val to = model.weather.sky
            to.clouds.value = from.clouds.value
            to.precipitation.error = from.precipitation.error
            to.precipitation.mode = from.precipitation.mode
            to.precipitation.intensity = from.precipitation.intensity
        }
        // Dispatched whether or not anything was copied.
        model.onChange.dispatch(Event("change"))
    }
}
