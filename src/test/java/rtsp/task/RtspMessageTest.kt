/*
 * Feeds server replies, as lists of lines, to RtspTaskRunner code 6 with a ResponseListener, and
 * checks what the RtspClient writes back. Requests go out through the client's MessageSender into
 * an in-memory stream, and each assertion compares the exact bytes written since the last read.
 * Session errors and playback starts are caught by the client's listeners, so failures are checked
 * by message and cause type.
 */
package rtsp.task

import android.net.Uri
import collect.ImmutableList
import failures.RtspFailure
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import listeners.ResponseListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import parsing.MalformedMessageException
import rtsp.RtspClient
import rtsp.TransportUnsupportedException

/** Code 6: replies given to RtspTaskRunner as lines, and what the client writes back. */
@RunWith(RobolectricTestRunner::class)
class RtspMessageTest {
    /**
     * written() reads and clears this stream, so each check sees only the bytes sent since the
     * previous call.
     */
    private val channel = ByteArrayOutputStream()
    private val errors = ArrayList<Pair<String, Throwable?>>()
    private val started = ArrayList<Any>()

    private fun client(uri: String = "rtsp://cam.test/live") = RtspClient(Uri.parse(uri), "agent", channel,
        { message, cause -> errors.add(message to cause) },
        { startMs, infos -> started.add(startMs to infos.map { "${it.uri} ${it.sequenceNumber} ${it.rtpTimestamp}" }) })

    /**
     * Uses the client's current session id, so a Session header appears once a SETUP reply has set
     * one.
     */
    private fun send(client: RtspClient, method: Int, headers: Map<String, String> = emptyMap()) =
        client.messageSender.let { it.send(it.buildRequest(method, client.sessionId, headers, client.uri)) }

    private fun reply(client: RtspClient, vararg lines: String) =
        RtspTaskRunner(6, ResponseListener(client), ImmutableList.copyOf(lines.toList())).run()

    private fun written() = channel.toString().also { channel.reset() }

    @Test
    fun optionsToPlayExchange() {
        val client = client()
        send(client, 4)
        assertEquals("OPTIONS rtsp://cam.test/live RTSP/1.0\r\nCSeq: 0\r\nUser-Agent: agent\r\n\r\n", written())
        // Because Public lists DESCRIBE, the client is expected to go on with DESCRIBE and the
        // next CSeq, 1.
        reply(client, "RTSP/1.0 200 OK", "CSeq: 0", "Public: OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE", "")
        assertEquals("DESCRIBE rtsp://cam.test/live RTSP/1.0\r\nCSeq: 1\r\nUser-Agent: agent\r\n" +
            "Accept: application/sdp\r\n\r\n", written())
        // track1 is taken below the Content-Base with its trailing slash trimmed, while the
        // absolute audio control is used as it is.
        reply(client, "RTSP/1.0 200 OK", "CSeq: 1", "Content-Base: rtsp://cam.test/live/", "",
            "v=0", "m=video 0 RTP/AVP 96", "a=control:track1", "m=audio 0 RTP/AVP 97", "a=control:rtsp://cam.test/a")
        assertEquals("SETUP rtsp://cam.test/live/track1 RTSP/1.0\r\nCSeq: 2\r\nUser-Agent: agent\r\n" +
            "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n\r\n", written())
        // Lower-case cseq still matches because names are normalized; only the id s1, not its
        // timeout, goes into later Session headers.
        reply(client, "RTSP/1.0 200 OK", "cseq: 2", "Session: s1;timeout=20", "Transport: RTP/AVP/TCP;interleaved=0-1", "")
        assertEquals("SETUP rtsp://cam.test/a RTSP/1.0\r\nCSeq: 3\r\nUser-Agent: agent\r\nSession: s1\r\n" +
            "Transport: RTP/AVP/TCP;unicast;interleaved=2-3\r\n\r\n", written())
        reply(client, "RTSP/1.0 200 OK", "CSeq: 3", "Session: s1;timeout=20", "Transport: RTP/AVP/TCP;interleaved=2-3", "")
        assertEquals("PLAY rtsp://cam.test/live RTSP/1.0\r\nCSeq: 4\r\nUser-Agent: agent\r\nSession: s1\r\n" +
            "Range: npt=0.000-\r\n\r\n", written())
        reply(client, "RTSP/1.0 200 OK", "CSeq: 4", "Range: npt=1.5-", "RTP-Info: url=track1;seq=7;rtptime=90", "")
        assertEquals(listOf(1500L to listOf("rtsp://cam.test/live/track1 7 90")), started)
        assertEquals(2, client.sessionState)
        // Advancing the main looper 10 s is expected to send a keep-alive OPTIONS with the next
        // CSeq, 5.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        assertTrue(written().startsWith("OPTIONS rtsp://cam.test/live RTSP/1.0\r\nCSeq: 5\r\n"))
        // PAUSE takes CSeq 6 after the keep-alive, so its reply must carry 6; that reply moves the
        // state from 2, playing, to 1, ready.
        send(client, 5)
        reply(client, "RTSP/1.0 200 OK", "CSeq: 6", "")
        assertEquals(1, client.sessionState)
        assertEquals(emptyList<Any>(), errors)
    }

    @Test
    fun unauthorizedRetriesOnceWithCredentials() {
        val client = client("rtsp://user:pw@cam.test/live")
        send(client, 2)
        assertTrue(written().startsWith("DESCRIBE rtsp://cam.test/live RTSP/1.0\r\n"))
        // Of the two challenges, the expected retry answers the Digest one.
        reply(client, "RTSP/1.0 401 Unauthorized", "CSeq: 0", "WWW-Authenticate: Basic realm=\"r\"",
            "WWW-Authenticate: Digest realm=\"r\", nonce=\"n\"", "")
        fun md5(text: String) = MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
        val response = md5(md5("user:r:pw") + ":n:" + md5("DESCRIBE:rtsp://cam.test/live"))
        assertEquals("DESCRIBE rtsp://cam.test/live RTSP/1.0\r\nCSeq: 1\r\nUser-Agent: agent\r\nAuthorization: Digest " +
            "username=\"user\", realm=\"r\", nonce=\"n\", uri=\"rtsp://cam.test/live\", response=\"$response\"\r\n\r\n", written())
        // A second 401 is not retried: nothing is written, and one error names the method and
        // status.
        reply(client, "RTSP/1.0 401 Unauthorized", "CSeq: 1", "WWW-Authenticate: Basic realm=\"r\"", "")
        assertEquals("", written())
        assertEquals("DESCRIBE 401", errors.single().first)
    }

    @Test
    fun failuresNameTheMethodAndStatus() {
        val client = client()
        // Three requests take CSeq 0, 1 and 2 before any reply, so replies are matched by CSeq.
        send(client, 10, mapOf("Transport" to "RTP/AVP/TCP;interleaved=0-1"))
        send(client, 10, mapOf("Transport" to "RTP/AVP;unicast;client_port=5000-5001"))
        send(client, 2)
        reply(client, "RTSP/1.0 461 Unsupported Transport", "CSeq: 0", "")
        // Only the SETUP whose Transport lacks TCP is expected to fail with
        // TransportUnsupportedException.
        reply(client, "RTSP/1.0 461 Unsupported Transport", "CSeq: 1", "")
        reply(client, "RTSP/1.0 404 Not Found", "CSeq: 2", "")
        assertEquals(listOf("SETUP 461", "SETUP 461", "DESCRIBE 404"), errors.map { it.first })
        assertEquals(listOf(RtspFailure::class, TransportUnsupportedException::class, RtspFailure::class),
            errors.map { it.second!!::class })
    }

    @Test
    fun redirectDescribesTheNewLocation() {
        val client = client()
        send(client, 2)
        written()
        // A redirect with Location sends DESCRIBE to the new URI; one without Location fails the
        // session.
        reply(client, "RTSP/1.0 302 Moved", "CSeq: 0", "Location: rtsp://other.test/live", "")
        assertEquals("DESCRIBE rtsp://other.test/live RTSP/1.0\r\nCSeq: 1\r\nUser-Agent: agent\r\n" +
            "Accept: application/sdp\r\n\r\n", written())
        reply(client, "RTSP/1.0 301 Moved", "CSeq: 1", "")
        assertEquals(listOf("Redirection without new location."), errors.map { it.first })
    }

    @Test
    fun publicWithoutDescribeStops() {
        val client = client()
        send(client, 4)
        written()
        // Without DESCRIBE in Public, the client sends nothing and fails with no cause.
        reply(client, "RTSP/1.0 200 OK", "CSeq: 0", "Public: OPTIONS, SETUP", "")
        assertEquals("", written())
        assertEquals(listOf("DESCRIBE not supported." to null), errors)
    }

    @Test
    fun serverRequestGets405AndRaisesCSeq() {
        val client = client()
        client.sessionId = "s1"
        reply(client, "GET_PARAMETER rtsp://cam.test/live RTSP/1.0", "CSeq: 7", "")
        assertEquals("RTSP/1.0 405 Method Not Allowed\r\nCSeq: 7\r\nUser-Agent: agent\r\nSession: s1\r\n\r\n", written())
        // The next CSeq is raised past the server's, to 7 + 1; below, 9 is already higher and
        // stays.
        assertEquals(8, client.messageSender.nextCSeq)
        client.messageSender.nextCSeq = 9
        reply(client, "ANNOUNCE rtsp://cam.test/live RTSP/1.0", "CSeq: 7", "")
        assertEquals(9, client.messageSender.nextCSeq)
    }

    @Test
    fun unmatchedCSeqIsDropped() {
        val client = client()
        send(client, 4)
        written()
        // No request has CSeq 5, so this reply is dropped without an error.
        reply(client, "RTSP/1.0 404 Not Found", "CSeq: 5", "")
        reply(client, "RTSP/1.0 200 OK", "CSeq: 0", "Public: OPTIONS", "")
        // A repeat reply to CSeq 0 is expected to change nothing: no write and no second error.
        reply(client, "RTSP/1.0 200 OK", "CSeq: 0", "", "")
        assertEquals("", written())
        assertEquals(listOf("DESCRIBE not supported."), errors.map { it.first })
    }

    @Test
    fun malformedSdpFailsTheClient() {
        val client = client()
        send(client, 2)
        // A body not starting with v= makes the SDP parse fail, and the reported cause wraps that
        // exception.
        reply(client, "RTSP/1.0 200 OK", "CSeq: 0", "", "not sdp")
        assertTrue(errors.single().second!!.cause is MalformedMessageException)
    }
}
