package yo.lib.mp.model.options

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

/**
 * The app's options: a key/value store kept in the options database. Every write goes to the
 * database at once, so values survive a restart; apply() tells listeners that options changed.
 */
object Options {
    @JvmField
    val onChange = Signal<Event>()

    /** Values read or written so far; a null value means the option is not stored. */
    private val values = HashMap<String, String?>()

    @Synchronized
    fun getString(key: String): String? {
        // containsKey, not a null check, so a key known to be unstored is not read from the
        // database again.
        if (values.containsKey(key)) return values[key]
        val value = MpOptionsDatabaseAccess.db.getOption(key)
        values[key] = value
        return value
    }

    @Synchronized
    fun setString(key: String, value: String?) {
        // An unchanged value skips the database write; a key not yet read or written is always
        // written.
        if (values.containsKey(key) && values[key] == value) return
        values[key] = value
        MpOptionsDatabaseAccess.db.setOption(key, value)
    }

    /**
     * Any stored text other than "true" in any case gives false, not the default.
     */
    fun getBoolean(key: String, default: Boolean = false): Boolean = getString(key)?.toBoolean() ?: default

    fun setBoolean(key: String, value: Boolean) = setString(key, value.toString())

    /**
     * Unparsable stored text gives the default: "abc" gives 0.
     */
    fun getLong(key: String, default: Long = 0L): Long = getString(key)?.toLongOrNull() ?: default

    fun setLong(key: String, value: Long) = setString(key, value.toString())

    fun getInt(key: String, default: Int = 0): Int = getString(key)?.toIntOrNull() ?: default

    fun setInt(key: String, value: Int) = setString(key, value.toString())

    fun getFloat(key: String, default: Float): Float = getString(key)?.toFloatOrNull() ?: default

    /** Tells listeners that options changed; the values are already stored. */
    fun apply() {
        onChange.dispatch(Event("change"))
    }
}
