package com.example.dilkicall

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.telecom.TelecomManager
import app.call.IncomingConnection
import backend.AppServer
import io.flutter.plugin.common.BinaryMessenger
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until condition holds, while worker threads and the server stand-in work. */
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met in 10 s" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Launches MainActivity as Android does, with the given extras. */
fun launchMain(vararg extras: Pair<String, String>) = Robolectric.buildActivity(
    MainActivity::class.java,
    Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        .apply { extras.forEach { (key, value) -> putExtra(key, value) } },
).setup()

/** The notifications that the app has posted and not cancelled. */
val notifications get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).allNotifications

val MainActivity.messenger: BinaryMessenger get() = flutterEngine!!.dartExecutor.binaryMessenger

/** A voice call's data from Asha, declined through this server. */
fun AppServer.callData(sessionId: String, vararg more: Pair<String, String>) = mapOf(
    "sessionId" to sessionId,
    "route" to "/call?type=voice&sessionId=$sessionId",
    "advisorName" to "Asha",
    "declineUrl" to "$address/decline",
    *more,
)

/** Flutter reports a call with showIncomingCall and Telecom allows it; returns its connection. */
fun ringThroughTelecom(activity: MainActivity, data: Map<String, String>): IncomingConnection {
    activity.messenger.callFromFlutter("dilkicall/incoming_call", "showIncomingCall", data)
    val telecom = shadowOf(activity.getSystemService(TelecomManager::class.java))
    return telecom.allowIncomingCall(telecom.lastIncomingCall) as IncomingConnection
}
