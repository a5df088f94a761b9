/*
 * Holds one menu entry's id, kind, icon, label and display state; the three-argument constructor
 * gives kind 0, and separator() gives kind 1.
 */
package app.menu

class MenuItem(itemId: Int, @JvmField var kind: Int, @JvmField var icon: String?, @JvmField var label: String?) {
    @JvmField
    var description: String? = null
    var key: String? = null
    @JvmField
    var highlighted = false
    var textColor = -0x1L
    var backgroundColor = -0x1L
    @JvmField
    var selected = false
    @JvmField
    var emoji: String? = null
    @JvmField
    var itemId = 0

    constructor(itemId: Int, icon: String?, label: String?) : this(itemId, 0, icon, label)

    init {
        // This block runs after the itemId initializer above it, so the constructor's value
        // replaces the 0; moving the block above that field would reset itemId to 0.
        this.itemId = itemId
    }

    override fun toString(): String {
        return "item id=" + itemId
    }

    companion object {
        // Creates a separator item (kind 1)
        fun separator(): MenuItem {
            val item = MenuItem(0, null, "separator")
            item.kind = 1
            return item
        }
    }
}
