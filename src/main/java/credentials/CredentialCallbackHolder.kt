package credentials

import callbacks.ResultCallback

/** Holds the callback that a credential request reports to (codes 17 to 20). */
class CredentialCallbackHolder(private val resultCallback: ResultCallback<Any?, Any?>) {
    fun callback() = resultCallback
}
