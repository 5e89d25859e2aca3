package rtsp

import android.net.Uri
import collect.ImmutableList
import parsing.MalformedMessageException

/** Parses an RTP-Info header: per track its URL, first sequence number and RTP timestamp. */
object RtpInfoParser {
    @JvmStatic
    fun parse(uri: Uri, value: String): ImmutableList<RtpInfo> = ImmutableList.copyOf(value.split(",").map { entry ->
        val fields = entry.split(";").associate { it.trim().substringBefore('=') to it.trim().substringAfter('=', "") }
        val url = fields["url"] ?: throw MalformedMessageException.malformed("RTP-Info without url: $entry", null)
        try {
            RtpInfo(resolve(uri, url), fields["seq"]?.toInt() ?: -1, fields["rtptime"]?.toLong() ?: -1L)
        } catch (e: NumberFormatException) {
            throw MalformedMessageException.malformed(entry, e)
        }
    })

    /** [reference] as an absolute URI, relative ones taken below [base]. */
    @JvmStatic
    fun resolve(base: Uri, reference: String): Uri =
        if (Uri.parse(reference).isAbsolute) Uri.parse(reference)
        else Uri.parse(base.toString().trimEnd('/') + "/" + reference)

    class RtpInfo(@JvmField val uri: Uri, @JvmField val sequenceNumber: Int, @JvmField val rtpTimestamp: Long)
}
