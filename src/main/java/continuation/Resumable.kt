package continuation

/** Something suspended that can be resumed (code 27). */
interface Resumable
