/*
 * Stand-in for Flutter's BinaryMessenger. It keeps each channel's handler, so that the Flutter side
 * can send a MethodCall to a channel and read its Result, and keeps what the app sent to Flutter
 * with invokeMethod for the Flutter side to read.
 */
package io.flutter.plugin.common

class BinaryMessenger {
    val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** What invokeMethod sent to Flutter: channel, method and arguments, in order. */
    val sentToFlutter = ArrayList<Triple<String, String, Any?>>()

    /** The Flutter side calls [method] on [channel] and gets the handler's answer. */
    fun callFromFlutter(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        handlers.getValue(channel).onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }

    /** The answer a handler gave: success with its value, error, or notImplemented. */
    class Reply : MethodChannel.Result {
        var kind: String? = null
        var value: Any? = null

        override fun success(result: Any?) {
            kind = "success"
            value = result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            kind = "error"
            value = "$errorCode: $errorMessage"
        }

        override fun notImplemented() {
            kind = "notImplemented"
        }

        override fun toString() = if (kind == "notImplemented") "notImplemented" else "$kind($value)"
    }
}
