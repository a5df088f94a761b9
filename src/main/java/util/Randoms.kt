package util

import kotlin.random.Random

object Randoms {
    /** A random index of [array] (which must not be empty). */
    @JvmStatic
    fun <T> randomIndex(array: Array<T>): Int = Random.nextInt(array.size)
}
