package listeners

import rtsp.RtpInfoParser
import rtsp.RtspClient

/** Moves [client]'s session on as replies to its requests arrive. */
class ResponseListener(@JvmField val client: RtspClient) {
    /** Takes the tracks from the description, resolved against Content-Base, and sets them up. */
    fun onDescribeResponse(response: DescribeResponse) {
        val base = response.headers.get("Content-Base")?.let { android.net.Uri.parse(it) } ?: client.uri
        client.tracks.clear()
        client.tracksSetUp = 0
        response.sdp.media.forEach { client.tracks.add(it.control?.let { control -> RtpInfoParser.resolve(base, control) } ?: base) }
        client.sessionState = 0
        client.continueSetup()
    }

    fun onPauseResponse() {
        client.sessionState = 1
    }
}
