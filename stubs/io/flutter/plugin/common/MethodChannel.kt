/*
 * Stand-in for Flutter's MethodChannel: a named channel on a BinaryMessenger.
 */
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }

    /**
     * Flutter's version sends the call to Dart; this stub only records it in sentToFlutter.
     */
    fun invokeMethod(method: String, arguments: Any?) {
        messenger.sentToFlutter.add(Triple(name, method, arguments))
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}
