package yo.lib.mp.model.location

/** What the app knows about one location (id "gn:<geoname id>"). */
class LocationInfo(val id: String) {
    var name: String? = null
    var countryId: String? = null
    /** The city this location belongs to; null when it is a city itself. */
    var cityId: String? = null
    var landscapeId: String? = null

    val serverInfo = ServerInfo(id)

    private val delta = LocationInfoDelta()

    val isUsa: Boolean
        get() = "us".equals(countryId, ignoreCase = true)

    /**
     * The name when known, otherwise the id.
     */
    fun formatTitle(): String = name ?: id

    fun resolveCityInfo(): LocationInfo {
        val city = cityId ?: return this
        // Falls back to this info when the city is not in LocationInfoCollection, so it never
        // returns null.
        return LocationInfoCollection.get(city) ?: this
    }

    /** The change to announce on the next apply(). */
    fun requestDelta(): LocationInfoDelta = delta

    /** Announces this info's change through LocationInfoCollection.onChange. */
    fun apply() {
        delta.id = id
        // A copy is dispatched because delta is reset right after; listeners keep the values of
        // this change.
        LocationInfoCollection.onChange.dispatch(delta.copy())
        // A full-change flag set through requestDelta() is announced once, then cleared.
        delta.all = false
    }

    class ServerInfo(val id: String) {
        var name: String? = null
        /** Digest of the server data; null means it is downloaded again. */
        var digest: String? = null

        fun discardDigest() {
            digest = null
        }
    }
}

data class LocationInfoDelta(var id: String? = null, var all: Boolean = false)
