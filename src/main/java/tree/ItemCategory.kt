package tree

/** A titled group of landscape items. */
class ItemCategory(val id: String, val title: String) {
    /**
     * Mutable and replaceable. Callers may add items directly.
     */
    var items: MutableList<LandscapeItem> = ArrayList()
}
