package rtsp

import android.os.Handler
import android.os.Looper

/** Sends OPTIONS for [client] every [intervalMs] on the main looper, once posted. */
class KeepAliveTask(@JvmField val client: RtspClient, @JvmField val intervalMs: Long) : Runnable {
    @JvmField var started = false
    @JvmField val handler = Handler(Looper.getMainLooper())

    override fun run() {
        val sender = client.messageSender
        sender.send(sender.buildRequest(4, client.sessionId, emptyMap(), client.uri))
        handler.postDelayed(this, intervalMs)
    }
}
