package observers

import activity.BackDispatcher
import activity.HostActivity

/** Observes [activity]; for [kind] 2 it binds [dispatcher] to the activity's back dispatcher on create. */
class DispatcherObserver(
    @JvmField val kind: Int,
    @JvmField val dispatcher: BackDispatcher,
    @JvmField val activity: HostActivity
) {
    fun onCreate() {
        if (kind == 2) dispatcher.bind(activity.onBackInvokedDispatcher)
    }
}
