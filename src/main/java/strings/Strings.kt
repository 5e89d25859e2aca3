package strings

/** String helpers. */
object Strings {
    /** Joins [a] and [b]; null prints as "null". */
    @JvmStatic
    fun concat(a: String?, b: String?): String = a + b
}
