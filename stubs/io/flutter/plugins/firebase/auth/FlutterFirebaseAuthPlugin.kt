// Stand-in for the Firebase Auth Flutter plugin: K() completes the given task with null.
package io.flutter.plugins.firebase.auth

import com.google.android.gms.tasks.TaskCompletionSource

class FlutterFirebaseAuthPlugin {
    companion object {
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun K(plugin: FlutterFirebaseAuthPlugin, source: TaskCompletionSource<*>) {
            (source as TaskCompletionSource<Any?>).setResult(null)
        }
    }
}
