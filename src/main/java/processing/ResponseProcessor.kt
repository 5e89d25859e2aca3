package processing

import responses.Response

/** Receives a response (code 2). */
fun interface ResponseProcessor {
    fun process(response: Response)
}
