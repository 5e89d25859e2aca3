package rtsp

import parsing.MalformedMessageException

/** The start of a Range header in normal play time. */
class PlayRange(@JvmField val startTimeUs: Long) {
    companion object {
        @JvmField val DEFAULT = PlayRange(0)

        /** Parses "npt=start-[end]"; a bad number throws NumberFormatException. */
        @JvmStatic
        fun parse(value: String): PlayRange {
            if (!value.startsWith("npt=")) throw MalformedMessageException.malformed("Unsupported range $value", null)
            val start = value.substringAfter("npt=").substringBefore('-')
            return if (start == "now") DEFAULT else PlayRange((start.toDouble() * 1_000_000).toLong())
        }
    }
}
