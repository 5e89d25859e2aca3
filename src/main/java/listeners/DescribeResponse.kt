package listeners

import rtsp.Headers
import rtsp.SdpParser

/** A 200 reply to DESCRIBE: its [headers] and parsed [sdp]. */
class DescribeResponse(@JvmField val headers: Headers, @JvmField val sdp: SdpParser.Description)
