package com.example.dilkicall

import android.app.Notification
import android.os.Looper
import android.telecom.TelecomManager
import backend.AppServer
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: MainActivity launched as Android launches it, with the Flutter and server stand-ins
 * doing their parts. Surefire's default includes skip it; run it with
 * `mvn -q test -Dtest=StartApp [-Droute=..] [-Ddecline=1] [-DsessionId=..] [-Dcall=method
 * [-Dchannel=..] [-Dargs='{json}']]`, where {server} in args stands for the server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() = AppServer().use { server ->
        val app = RuntimeEnvironment.getApplication()
        val extras = listOf("route", "decline", "sessionId").mapNotNull { key -> System.getProperty(key)?.let { key to it } }
        val activity = launchMain(*extras.toTypedArray()).get()
        // As on a phone, starting a screen that isn't installed throws.
        shadowOf(app).checkActivities(true)
        println("Flutter's initial route: ${activity.flutterEngine!!.initialRoute ?: "(Flutter's default)"}")

        System.getProperty("call")?.let { method ->
            val channel = System.getProperty("channel", "dilkicall/incoming_call")
            val json = JSONObject(System.getProperty("args", "{}").replace("{server}", server.address))
            val args = json.keys().asSequence().associateWith { json.get(it) }
            println("Flutter calls $method on $channel: ${activity.messenger.callFromFlutter(channel, method, args)}")
            // Telecom takes each call it was given and shows its UI, as the phone would.
            val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
            telecom.allIncomingCalls.forEach { telecom.allowIncomingCall(it)?.onShowIncomingCallUi() }
        }
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()

        activity.messenger.sentToFlutter.forEach { (channel, method, arguments) ->
            println("Flutter received on $channel: $method $arguments")
        }
        notifications.forEach {
            val title = it.extras.getCharSequence(Notification.EXTRA_TITLE)
            println("Notification on ${it.channelId}: $title / ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
        generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed().forEach {
            println("Activity started: ${it.component?.className} ${it.extras?.let { e -> e.keySet().associateWith(e::getString) }}")
        }
        generateSequence { shadowOf(app).nextStartedService }.toList().reversed().forEach {
            println("Service started: ${it.component?.className} ${it.action ?: ""} ${it.extras?.let { e -> e.keySet().associateWith(e::getString) }}")
        }
        server.requests.forEach { println("Server received: $it") }
    }
}
