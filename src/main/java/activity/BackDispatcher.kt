/*
 * Wraps a Runnable as a platform back callback; bind records the given dispatcher and registers
 * that one callback with it at default priority.
 */
package activity

import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

/** Runs [handler] on back, once bound to an activity's [OnBackInvokedDispatcher]. */
class BackDispatcher(@JvmField val handler: Runnable) {
    @JvmField var dispatcher: OnBackInvokedDispatcher? = null
    @JvmField val callback = OnBackInvokedCallback { handler.run() }

    fun bind(dispatcher: OnBackInvokedDispatcher) {
        this.dispatcher = dispatcher
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback)
    }
}
