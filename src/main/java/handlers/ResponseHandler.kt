package handlers

import payloads.ResponsePayload

/** Handles a response payload (code 22). */
fun interface ResponseHandler {
    fun handle(payload: ResponsePayload)
}
