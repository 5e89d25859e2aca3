package rtsp

import android.net.Uri

/** A sent request waiting for its response: its method code, [headers] and [uri]. */
class PendingRequest(@JvmField val method: Int, @JvmField val headers: Headers, @JvmField val uri: Uri)
