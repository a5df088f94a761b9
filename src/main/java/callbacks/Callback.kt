/*
 * One-method callback taking a value of type T; usable as a lambda.
 */
package callbacks

fun interface Callback<T> {
    fun call(value: T)
}
