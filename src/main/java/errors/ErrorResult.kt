package errors

/** An error reported to a callback, with its [message]. */
open class ErrorResult(@JvmField val message: String?)
