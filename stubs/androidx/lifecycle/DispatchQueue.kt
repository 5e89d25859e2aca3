// Stand-in for the lifecycle library's dispatch queue: runnables wait in queue until drainQueue()
// runs them.
package androidx.lifecycle

import java.util.ArrayDeque
import java.util.Queue

class DispatchQueue(@JvmField val queue: Queue<Runnable> = ArrayDeque()) {
    /** Runs the queued runnables, in order, until the queue is empty. */
    fun drainQueue() {
        while (true) (queue.poll() ?: return).run()
    }
}
