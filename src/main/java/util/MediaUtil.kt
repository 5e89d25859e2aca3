package util

/** Media time conversions. */
object MediaUtil {
    @JvmStatic
    fun toMillis(timeUs: Long) = timeUs / 1000
}
