// Stand-in for the Flutter engine's method channel: invokeMethod hands the call to dart, which
// stands for the Dart side.
package io.flutter.plugin.common

class MethodChannel(private val dart: (String, Any?) -> Unit) {
    fun invokeMethod(method: String, arguments: Any?) = dart(method, arguments)

    /** The answer to a call from Dart. */
    fun interface Result {
        fun success(result: Any?)
    }
}
