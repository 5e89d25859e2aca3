// Stand-in for the lifecycle library's dispatch queue: runnables wait in d until a() runs them.
package androidx.lifecycle

import java.util.ArrayDeque

class l_2(@JvmField val d: ArrayDeque<Runnable> = ArrayDeque()) {
    /** Runs the queued runnables, in order, until the queue is empty. */
    fun a() {
        while (true) (d.poll() ?: return).run()
    }
}
