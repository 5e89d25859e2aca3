package rtsp

import collect.ImmutableList

/** The headers of an RTSP message, as [builder] holds them. */
class Headers(builder: HeadersBuilder) {
    @JvmField val values = Values(LinkedHashMap(builder.map))

    /** The last value of [name], or null. */
    fun get(name: String): String? = values.getAll(normalize(name)).lastOrNull()

    /** Each header name with its values. */
    class Values(private val entries: Map<String, List<String>>) {
        @JvmField val map = Names(ImmutableList.copyOf(entries.keys))

        /** The values of the normalized [name], in order. */
        fun getAll(name: String) = ImmutableList.copyOf(entries[name].orEmpty())
    }

    class Names(@JvmField val keys: ImmutableList<String>)

    companion object {
        private val STANDARD = listOf(
            "Accept", "Authorization", "Content-Base", "CSeq", "Location", "Public", "Range",
            "RTP-Info", "Session", "Transport", "User-Agent", "WWW-Authenticate"
        )

        /** The standard spelling of [name], matched without case; other names stay as they are. */
        @JvmStatic
        fun normalize(name: String) = STANDARD.firstOrNull { it.equals(name, ignoreCase = true) } ?: name
    }
}
