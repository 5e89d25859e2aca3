package rtsp.task

import java.util.concurrent.atomic.AtomicReference
import requests.Request

/** Processes requests with its [config]; code 1 stores the outcome in [pendingResult]. */
abstract class RequestProcessor(@JvmField val config: Any?) {
    @JvmField val pendingResult = AtomicReference<Any?>()

    abstract fun process(request: Request, config: Any?, flags: Int): Any?
}
