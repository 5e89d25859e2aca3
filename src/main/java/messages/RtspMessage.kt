package messages

import rtsp.Headers

/** An RTSP message: its [status], [headers] and [payload]. */
class RtspMessage(@JvmField val status: Int, @JvmField val headers: Headers, @JvmField val payload: String)
