/*
 * Stand-in for Flutter's FlutterEngine: the route Flutter was started on and the messenger that
 * carries the method channels between this app and the Flutter side.
 */
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(val initialRoute: String?) {
    val dartExecutor = DartExecutor(BinaryMessenger())

    class DartExecutor(val binaryMessenger: BinaryMessenger)
}
