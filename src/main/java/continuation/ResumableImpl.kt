package continuation

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ExperimentalCoroutinesApi

/** The dispatcher that a [ResumableImpl] resumes on. */
typealias TaskDispatcher = CoroutineDispatcher

/** Resumes [continuation] on a given dispatcher. */
class ResumableImpl(@JvmField val continuation: CancellableContinuation<Unit>) : Resumable {
    @OptIn(ExperimentalCoroutinesApi::class)
    fun resumeIn(dispatcher: TaskDispatcher, value: Unit) {
        with(continuation) { dispatcher.resumeUndispatched(value) }
    }
}
