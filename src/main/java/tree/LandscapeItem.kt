package tree

/** A landscape listed in a category of the new-landscapes tree. */
data class LandscapeItem(val categoryId: String, val landscapeId: String)
