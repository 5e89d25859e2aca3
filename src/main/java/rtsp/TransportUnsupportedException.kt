package rtsp

import failures.RtspFailure

/** The server refused a non-TCP transport; the caller may retry over TCP. */
class TransportUnsupportedException(message: String) : RtspFailure(message)
