/*
 * Stand-in for Flutter's FlutterActivity, the host that loads this app's Android code. No registry
 * here serves the Flutter embedding. As the real one does, it makes its FlutterEngine inside
 * onCreate, starts Flutter on getInitialRoute() and hands the engine to configureFlutterEngine.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    /** The route Flutter starts on; null means Flutter's default route. */
    open fun getInitialRoute(): String? = null

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(getInitialRoute())
        flutterEngine = engine
        configureFlutterEngine(engine)
    }
}
