// Stand-in for the PLog logging library: errors go to android.util.Log.
package com.blackbox.plog.pLogs

import android.util.Log

object PLog {
    @JvmStatic
    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
