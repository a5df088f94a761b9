package yo.lib.mp.model.location

import yo.lib.mp.model.options.Options

/** The location found by geolocation, and the landscape chosen for it; stored in the options. */
class GeoLocationInfo {
    /**
     * Read once at construction; later option changes are not seen by this instance. apply()
     * passes a null value on as null.
     */
    var locationId: String? = Options.getString("geo_location.id")
    var landscape: String? = Options.getString("geo_location.landscape")

    fun apply() {
        Options.setString("geo_location.id", locationId)
        Options.setString("geo_location.landscape", landscape)
    }
}
