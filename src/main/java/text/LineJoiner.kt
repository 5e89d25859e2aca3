package text

/** Joins lines with [separator]; [variant] names the joining style, 1 being the plain one. */
class LineJoiner(@JvmField val separator: String, @JvmField val variant: Int) {
    fun join(lines: Iterable<String>) = lines.joinToString(separator)
}
