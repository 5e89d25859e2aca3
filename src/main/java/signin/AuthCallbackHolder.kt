package signin

import callbacks.ResultCallback

/** Holds the callback that a sign-in reports to (codes 12 to 14). */
class AuthCallbackHolder(private val resultCallback: ResultCallback<Any?, Any?>) {
    fun callback() = resultCallback
}
