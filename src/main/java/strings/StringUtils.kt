/*
 * Holds a string comparison that treats two nulls as equal.
 */
package strings

object StringUtils {
    /** Null-safe equality. */
    @JvmStatic
    fun equals(a: String?, b: String?): Boolean = a == b
}
