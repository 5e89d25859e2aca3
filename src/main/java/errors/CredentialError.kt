package errors

/** An error of a credential request. */
class CredentialError(message: String?) : ErrorResult(message)
