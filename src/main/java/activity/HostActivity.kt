package activity

import android.app.Activity
import android.os.Bundle
import observers.DispatcherObserver

/** The host's activity; its [lifecycle] tells its observers when the activity is created. */
class HostActivity : Activity() {
    @JvmField val lifecycle = Lifecycle()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.observers.forEach { it.onCreate() }
    }

    /** The observers of a [HostActivity]. */
    class Lifecycle {
        @JvmField val observers = ArrayList<DispatcherObserver>()

        /** Adds [observer]. */
        fun addObserver(observer: DispatcherObserver) {
            observers.add(observer)
        }
    }
}
