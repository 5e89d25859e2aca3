package messages

import rtsp.Headers

/** An RTSP message: its status [number], [headers] and [payload]. */
class RtspMessage(@JvmField val number: Int, @JvmField val headers: Headers, @JvmField val payload: String)
