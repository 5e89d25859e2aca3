package rtsp

import android.net.Uri
import collect.HeaderWriter
import collect.ImmutableList
import collect.Lists
import failures.RtspFailure
import java.io.OutputStream
import java.util.Locale
import text.LineJoiner

/**
 * The state of one RTSP session with the server at [uri]. Requests go out through
 * [messageSender], which writes them to the channel given as [output]; each reply is handled by
 * code 6 of [rtsp.task.RtspTaskRunner]. Session states: -1 idle, 0 init, 1 ready, 2 playing.
 */
class RtspClient(
    @JvmField var uri: Uri,
    @JvmField val userAgent: String,
    output: OutputStream,
    @JvmField val sessionListener: SessionListener,
    @JvmField val playbackListener: PlaybackListener
) {
    @JvmField var userInfo: RtspUtils.UserInfo? = RtspUtils.parseUserInfo(uri)
    @JvmField var authentication: RtspUtils.Authentication? = null
    @JvmField var authRetried = false
    @JvmField var sessionId: String? = null
    @JvmField var sessionTimeoutMs = 60000L
    @JvmField var sessionState = -1
    @JvmField var pendingSeekPosition = -9223372036854775807L
    @JvmField var keepAliveTask: KeepAliveTask? = null
    @JvmField val pendingRequests = HashMap<Int, PendingRequest>()
    @JvmField val messageChannel = MessageChannel(output)
    @JvmField val messageSender = MessageSender(this)
    /** The control URIs of the tracks to set up, and how many of them are. */
    @JvmField val tracks = ArrayList<Uri>()
    @JvmField var tracksSetUp = 0

    /** Sends SETUP over TCP for the next track, or PLAY once all are set up. */
    fun continueSetup() {
        if (tracksSetUp < tracks.size) {
            val channel = 2 * tracksSetUp
            val transport = "RTP/AVP/TCP;unicast;interleaved=$channel-${channel + 1}"
            messageSender.send(messageSender.buildRequest(10, sessionId,
                Lists.create(1, arrayOf<Any>("Transport", transport), null), tracks[tracksSetUp++]))
        } else {
            messageSender.send(messageSender.buildRequest(6, sessionId,
                Lists.create(1, arrayOf<Any>("Range", "npt=0.000-"), null), uri))
        }
    }

    fun interface SessionListener {
        fun onSessionError(message: String, cause: Throwable?)
    }

    fun interface PlaybackListener {
        fun onPlaybackStarted(startMs: Long, rtpInfos: ImmutableList<RtpInfoParser.RtpInfo>)
    }

    /** Writes each message, its lines joined by CRLF, to [output]. */
    class MessageChannel(private val output: OutputStream) {
        fun send(lines: List<String>) {
            output.write(LineJoiner(RtspUtils.LINE_SEPARATOR, 1).join(lines).toByteArray())
            output.flush()
        }
    }

    /** Builds and sends the requests of [client]; [nextCSeq] is the CSeq of the next request. */
    class MessageSender(@JvmField val client: RtspClient) {
        @JvmField var nextCSeq = 0
        private var last: PendingRequest? = null

        /** A request to [uri], whose user info goes into Authorization only. */
        fun buildRequest(method: Int, sessionId: String?, headers: Map<String, String>, uri: Uri): PendingRequest {
            val target = if (uri.userInfo == null) uri
                else uri.buildUpon().encodedAuthority(uri.encodedAuthority!!.substringAfter('@')).build()
            val builder = HeadersBuilder(client.userAgent, sessionId, nextCSeq++)
            headers.forEach { (name, value) -> builder.add(name, value) }
            val userInfo = client.userInfo
            client.authentication?.let { auth ->
                if (userInfo != null) builder.add("Authorization", auth.authorization(userInfo, method, target))
            }
            return PendingRequest(method, Headers(builder), target)
        }

        /** Stores [request] by its CSeq and writes it to the channel. */
        fun send(request: PendingRequest) {
            val headers = request.headers
            client.pendingRequests[headers.get("CSeq")!!.toInt()] = request
            val lines = HeaderWriter(4)
            lines.add(RtspUtils.methodName(request.method) + " " + request.uri + " RTSP/1.0")
            for (name in headers.values.map.keys) {
                for (value in headers.values.getAll(name)) lines.add(String.format(Locale.US, "%s: %s", name, value))
            }
            lines.add("")
            lines.add("")
            client.messageChannel.send(lines.build())
            last = request
        }

        /** Sends the last request again, with a new CSeq and the current session and authorization. */
        fun retryLast() {
            val request = last!!
            val headers = LinkedHashMap<String, String>()
            for (name in request.headers.values.map.keys) {
                if (name !in REBUILT) headers[name] = request.headers.get(name)!!
            }
            send(buildRequest(request.method, client.sessionId, headers, request.uri))
        }
    }

    companion object {
        private val REBUILT = setOf("CSeq", "User-Agent", "Session", "Authorization")

        /** Reports [failure] to the session listener. */
        @JvmStatic
        fun fail(client: RtspClient, failure: RtspFailure) {
            client.sessionListener.onSessionError(failure.message.orEmpty(), failure)
        }
    }
}
