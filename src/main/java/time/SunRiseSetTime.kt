package time

/** Sunrise and sunset of one day, epoch ms; 0 when absent (polar day or night). */
class SunRiseSetTime(
    var sunrise: Long = 0L,
    var sunset: Long = 0L,
)
