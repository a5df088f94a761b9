package yo.lib.mp.model

/**
 * Remote configuration: parameters with local defaults. Nothing is fetched from a network;
 * set() replaces a value (the host's own configuration step, or a test).
 */
class RemoteConfig {
    /**
     * Time values are in the unit the key names: 6 × 3600 = 21600 s, and 15 × 60 × 1000 = 900000
     * ms.
     */
    private val values = HashMap<String, Any?>(
        mapOf(
            "psi_display_timeout_sec" to 6 * 3600L,
            "psi_buy_unlimited_timeout_sec" to 3600L,
            "weather_download_on_user_entrance_timeout_ms_current" to 15 * 60 * 1000L,
            "weather_download_on_user_entrance_timeout_ms_forecast" to 60 * 60 * 1000L,
            "discount_percent" to 30L,
            "show_landscape_menu_item" to true,
            "foreca_radar_enabled" to false,
            "new_release_available" to false,
            "release_version_code" to 0L
        )
    )

    fun set(key: String, value: Any?) {
        values[key] = value
    }

    /**
     * A missing key or a non-number gives 0; a fractional number is truncated.
     */
    fun getLongParameter(key: String): Long = (values[key] as? Number)?.toLong() ?: 0L

    /**
     * Only a Boolean value counts, so the string "true" reads as false.
     */
    fun getBoolean(key: String): Boolean = values[key] as? Boolean ?: false

    /**
     * Null only for a missing key or a null value; other types give their toString().
     */
    fun getString(key: String): String? = values[key]?.toString()

    /** The minimum age of the downloaded weather before an entrance refresh; -1 turns it off. */
    fun getWeatherDownloadOnUserEntranceTimeoutMs(kind: String): Long =
        (values["weather_download_on_user_entrance_timeout_ms_$kind"] as? Number)?.toLong() ?: -1L

    /**
     * The getter is renamed on the JVM so that getDiscountPercent() can keep the name.
     */
    @get:JvmName("discountPercentValue")
    val discountPercent: Int
        get() = getLongParameter("discount_percent").toInt()

    fun getDiscountPercent(): Int = discountPercent

    val isNewReleaseAvailable: Boolean
        get() = getBoolean("new_release_available")

    /**
     * The Long is cut to Int, so values beyond the Int range wrap.
     */
    val releaseVersionCode: Int
        get() = getLongParameter("release_version_code").toInt()
}
