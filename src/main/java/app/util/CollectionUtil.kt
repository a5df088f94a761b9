package app.util

object CollectionUtil {
    /** Tests one item at a time: [item] is set before [matches] is called. */
    abstract class Matcher<T> {
        var item: T? = null

        abstract fun matches(): Boolean
    }

    /** The first item of [list] that [matcher] matches, or null. */
    @JvmStatic
    fun <T> find(list: List<T>?, matcher: Matcher<T>): T? {
        // A null list finds nothing, and the matcher is left untouched.
        if (list == null) return null
        for (t in list) {
            // The matcher keeps the last item it tested after the search ends.
            matcher.item = t
            if (matcher.matches()) return t
        }
        return null
    }
}
