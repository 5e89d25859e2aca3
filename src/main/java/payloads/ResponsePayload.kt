package payloads

/** The payload of a response; the caller defines it. */
interface ResponsePayload
