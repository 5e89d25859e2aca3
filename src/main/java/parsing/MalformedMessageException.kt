package parsing

import java.io.IOException

/** A received message or one of its parts could not be parsed. */
class MalformedMessageException(message: String?, cause: Throwable?) : IOException(message, cause) {
    companion object {
        @JvmStatic
        fun malformed(message: String?, cause: Throwable?) = MalformedMessageException(message, cause)
    }
}
