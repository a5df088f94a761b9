/*
 * Tells whether a country code is in a fixed set of radar-covered countries.
 */
package yo.lib.mp.model.location

object LocationConstants {
    /** Countries (ISO 3166 codes) covered by the Foreca radar map. */
    private val FORECA_RADAR_COUNTRIES = setOf(
        "at", "be", "ch", "cz", "de", "dk", "ee", "es", "fi", "fr", "gb", "ie", "it",
        "lt", "lu", "lv", "nl", "no", "pl", "pt", "se", "sk", "si"
    )

    /**
     * Null gives false. The code is lowercased before lookup, so "DE" matches "de".
     */
    @JvmStatic
    fun isForecaRadarCountry(countryId: String?): Boolean =
        countryId != null && FORECA_RADAR_COUNTRIES.contains(countryId.lowercase())
}
