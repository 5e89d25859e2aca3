package callbacks

/** A successful result delivered to a [ResultCallback]; the caller defines it. */
interface Result
