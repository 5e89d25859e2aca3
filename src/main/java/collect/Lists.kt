package collect

/** Map builders. */
object Lists {
    /** Puts [size] key and value pairs from [keysAndValues] into [into], or into a new map. */
    @JvmStatic
    fun create(size: Int, keysAndValues: Array<Any>, into: MutableMap<String, String>?): Map<String, String> {
        val map = into ?: LinkedHashMap(size)
        for (i in 0 until size) map[keysAndValues[2 * i] as String] = keysAndValues[2 * i + 1] as String
        return map
    }
}
