package responses

/** A response handed to a [processing.ResponseProcessor]; the caller defines it. */
interface Response
