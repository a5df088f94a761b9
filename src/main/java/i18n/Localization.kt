package i18n

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * The app's texts. An in-memory table of translations for the current locale; a key without a
 * translation is its own text. `get` and `translate` are one thing. Placeholders are `{0}`, `{1}`...
 */
object Localization {
    private val table = HashMap<String, String>()
    private var locale = "en"
    private val rtlLanguages = setOf("ar", "fa", "he", "iw", "ur")

    /** Right-to-left layout for the current locale. */
    @JvmStatic
    var isRtl = false
        private set

    /** Dispatched after the locale or its table changes. */
    @JvmField
    val onLocaleChange = Signal<Event>()

    /** Switches to [locale] with its [translations] (key: English text). */
    @JvmStatic
    fun setLocale(locale: String, translations: Map<String, String>) {
        // Clears and refills under one lock, so findTranslation never sees a half-filled table.
        synchronized(table) {
            table.clear()
            table.putAll(translations)
        }
        // locale and isRtl are set outside the lock, after the table is complete.
        this.locale = locale
        // The language is lowercased, so "AR-eg" also counts as right-to-left.
        isRtl = getLanguage(locale) in rtlLanguages
        // Listeners run only after the table, locale and isRtl are all updated.
        onLocaleChange.dispatch(Event("localeChange"))
    }

    /** The current locale, e.g. "en" or "pt-BR". */
    @JvmStatic
    fun getLocale(): String = locale

    /** The language part of a locale: "pt-BR" and "pt_BR" give "pt". */
    @JvmStatic
    fun getLanguage(locale: String): String =
        locale.split('-', '_').first().lowercase()

    /** The translation of [key], or null when the table has none. */
    @JvmStatic
    fun findTranslation(key: String): String? = synchronized(table) { table[key] }

    /**
     * A missing key falls back to the key itself, so English text still shows without a
     * translation.
     */
    @JvmStatic
    fun translate(key: String): String = findTranslation(key) ?: key

    @JvmStatic
    fun get(key: String): String = translate(key)

    /** Translates [key] and puts [args] in place of {0}, {1}... */
    @JvmStatic
    fun format(key: String, vararg args: String?): String {
        var s = translate(key)
        for (i in args.indices) {
            // A null arg becomes empty text, and a placeholder without an arg stays as written. An
            // argument that contains "{1}" is itself replaced in the next round. Example: "{0}
            // days trial" with "7" gives "7 days trial".
            s = s.replace("{$i}", args[i] ?: "")
        }
        return s
    }

    @JvmStatic
    fun translateWithArgs(key: String, vararg args: String?): String = format(key, *args)

    @JvmStatic
    fun getSettingsTitle(): String = translate("Settings")

    /** "Try it for N days" offer text. */
    @JvmStatic
    fun formatTrialOffer(days: Int): String = format("Try for {0} days", days.toString())

    /** "N days trial" period text. */
    @JvmStatic
    fun formatTrialPeriod(days: Int): String = format("{0} days trial", days.toString())
}
