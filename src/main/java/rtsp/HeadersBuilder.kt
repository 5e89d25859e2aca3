package rtsp

/** Builds RTSP headers: each normalized name keeps its values in the order they were added. */
class HeadersBuilder(expectedSize: Int) {
    @JvmField val map = LinkedHashMap<String, MutableList<String>>(expectedSize)

    /** Starts the headers of a message with its CSeq, User-Agent and, when set, Session. */
    constructor(userAgent: String, sessionId: String?, cSeq: Int) : this(3) {
        add("CSeq", cSeq.toString())
        add("User-Agent", userAgent)
        if (sessionId != null) add("Session", sessionId)
    }

    fun add(name: String, value: String) = apply {
        map.getOrPut(Headers.normalize(name.trim())) { ArrayList() }.add(value.trim())
    }

    /** Adds each "Name: value" line. */
    fun addAll(lines: List<String>) = apply {
        for (line in lines) add(line.substringBefore(':'), line.substringAfter(':', ""))
    }
}
