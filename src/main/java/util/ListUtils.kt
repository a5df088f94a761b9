/*
 * Membership test on a string array in which a null value is never found.
 */
package util

object ListUtils {
    @JvmStatic
    fun contains(array: Array<String>, value: String?): Boolean = value != null && array.contains(value)
}
