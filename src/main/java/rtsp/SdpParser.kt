/*
 * Reads a session description line by line. Each line must be type=value with a one-letter type,
 * and the first line must be v=. Lines are grouped into media sections, and every m= line starts a
 * new one.
 */
package rtsp

import parsing.MalformedMessageException

/** Parses a session description (RFC 4566) into its media and their control attributes. */
object SdpParser {
    private val LINE = Regex("([a-z])=(.*)")

    @JvmStatic
    fun parse(text: String): Description {
        val media = ArrayList<Media>()
        var control: String? = null
        var mediaLine: String? = null
        // Both LF and CRLF endings are accepted, and blank lines are skipped.
        val lines = text.split(Regex("\r?\n")).filter { it.isNotEmpty() }
        for ((index, line) in lines.withIndex()) {
            val match = LINE.matchEntire(line) ?: throw MalformedMessageException.malformed("Malformed SDP line: $line", null)
            val (type, value) = match.destructured
            if (index == 0 && type != "v") throw MalformedMessageException.malformed("SDP must start with v=", null)
            if (type == "m") {
                mediaLine?.let { media.add(Media(it, control)) }
                mediaLine = value
                control = null
            } else if (type == "a" && mediaLine != null && value.startsWith("control:")) {
                control = value.substringAfter("control:")
            }
        }
        mediaLine?.let { media.add(Media(it, control)) }
        return Description(media)
    }

    class Description(@JvmField val media: List<Media>)

    /** One media track: its m= line and its control URI, relative or absolute. */
    class Media(@JvmField val mediaLine: String, @JvmField val control: String?)
}
