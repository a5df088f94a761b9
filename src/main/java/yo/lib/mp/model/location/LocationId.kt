package yo.lib.mp.model.location

/** Location ids: "gn:<geoname id>", or a "#" alias such as "#home". */
object LocationId {
    private const val GN = "gn:"

    /** "gn:524901" -> "524901"; null stays null. */
    @JvmStatic
    fun stripGnOrNull(id: String?): String? {
        if (id == null) return null
        // Only a leading "gn:" is removed; "#home" and "524901" come back unchanged.
        return if (id.startsWith(GN)) id.substring(GN.length) else id
    }

    /** "524901" -> "gn:524901"; "#" aliases and "gn:" ids stay; anything else gives null. */
    @JvmStatic
    fun normalizeIdOrNull(id: String?): String? {
        // Trimmed first: " 524901 " gives "gn:524901"; an empty or blank id gives null.
        val s = id?.trim() ?: return null
        if (s.startsWith("#") || s.startsWith(GN)) return s
        if (s.isNotEmpty() && s.all { it.isDigit() }) return GN + s
        return null
    }
}
