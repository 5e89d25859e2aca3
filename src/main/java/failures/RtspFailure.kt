package failures

import java.io.IOException

/** A failure of an RTSP session. */
open class RtspFailure : IOException {
    constructor(message: String) : super(message)

    constructor(cause: Throwable) : super(cause)
}
