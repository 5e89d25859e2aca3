package callbacks

/** Receives either a result or an error. */
interface ResultCallback<R, E> {
    fun onResult(result: R)

    fun onError(error: E)
}
