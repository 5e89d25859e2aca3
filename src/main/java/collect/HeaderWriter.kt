package collect

/** Builds the lines of a message into an [ImmutableList]. */
class HeaderWriter(expectedSize: Int) {
    private val lines = ArrayList<String>(expectedSize)

    fun add(line: String) = apply { lines.add(line) }

    fun build() = ImmutableList.copyOf(lines)
}
