package requests

/** A request handed to a [rtsp.task.RequestProcessor]; the caller defines it. */
interface Request
