/*
 * Process-wide registry of LandscapeInfo by id, in insertion order, with synchronized access.
 * getAll returns a copy. Putting an existing id replaces its info.
 */
package yo.lib.mp.model.landscape

import rs.lib.mp.event.Signal

/** All known landscape infos, by id. */
object LandscapeInfoCollection {
    @JvmField
    val onChange = Signal<LandscapeInfo>()

    private val map = LinkedHashMap<String, LandscapeInfo>()

    @JvmStatic
    @Synchronized
    fun get(id: String): LandscapeInfo? = map[id]

    @JvmStatic
    @Synchronized
    fun put(info: LandscapeInfo) {
        map[info.id] = info
    }

    @JvmStatic
    @Synchronized
    fun getAll(): List<LandscapeInfo> = ArrayList(map.values)
}
