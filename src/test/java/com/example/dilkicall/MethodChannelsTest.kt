package com.example.dilkicall

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Vibrator
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.TelecomManager
import app.call.IncomingCallNotifier
import app.connection.ActiveConnectionHolder
import backend.AppServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MethodChannelsTest {
    private val server = AppServer()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        ActiveConnectionHolder.current = null
        server.close()
    }

    @Test
    fun launchOpensFlutterOnTheRouteWithChannelsAndPhoneAccount() {
        val activity = launchMain("route" to "/call?type=voice").get()

        assertEquals("/call?type=voice", activity.flutterEngine!!.initialRoute)
        assertEquals(setOf("dilkicall/incoming_call", "dilkicall/device_setup"), activity.messenger.handlers.keys)
        val channels = shadowOf(app.getSystemService(NotificationManager::class.java)).notificationChannels
        assertTrue(channels.any { (it as android.app.NotificationChannel).id == "incoming_calls_fs_v6" })
        val account = shadowOf(app.getSystemService(TelecomManager::class.java)).allPhoneAccounts.single()
        assertEquals(activity.selfManagedPhoneAccountHandle(), account.accountHandle)
        assertTrue(account.hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED))
    }

    @Test
    fun newIntentWithRouteCancelsItsNotificationAndOpensTheRoute() {
        val controller = launchMain()
        val activity = controller.get()
        IncomingCallNotifier.show(activity, server.callData("s1"))
        assertEquals(1, notifications.size)

        controller.newIntent(Intent().putExtra("route", "/call?type=voice&sessionId=s1").putExtra("sessionId", "s1"))

        assertTrue(notifications.isEmpty())
        assertEquals(
            Triple("dilkicall/incoming_call", "openRoute", "/call?type=voice&sessionId=s1"),
            activity.messenger.sentToFlutter.last(),
        )
    }

    @Test
    fun declineIntentReachesFlutterWhenRunningAndOnColdStart() {
        val decline = mapOf("sessionId" to "s1", "route" to "/call")
        val running = launchMain()
        running.newIntent(Intent().putExtra("decline", "1").putExtra("sessionId", "s1").putExtra("route", "/call"))
        assertEquals(Triple("dilkicall/incoming_call", "declineIncoming", decline), running.get().messenger.sentToFlutter.last())

        IncomingCallNotifier.show(app, server.callData("s1"))
        val cold = launchMain("decline" to "1", "sessionId" to "s1", "route" to "/call").get()
        assertNull(cold.flutterEngine!!.initialRoute)
        assertEquals(listOf(Triple("dilkicall/incoming_call", "declineIncoming", decline)), cold.messenger.sentToFlutter)
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun showIncomingCallGoesThroughTelecomToTheCallScreen() {
        val activity = launchMain().get()

        val reply = activity.messenger.callFromFlutter("dilkicall/incoming_call", "showIncomingCall", server.callData("s1"))
        val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
        val record = telecom.onlyIncomingCall
        assertEquals("success", reply.kind)
        assertEquals(activity.selfManagedPhoneAccountHandle(), record.phoneAccount)

        val connection = telecom.allowIncomingCall(record) as app.call.IncomingConnection
        assertEquals(Connection.STATE_RINGING, connection.state)
        assertEquals("s1", connection.data["sessionId"])
        assertSame(connection, ActiveConnectionHolder.current)

        connection.onShowIncomingCallUi()
        val screen = shadowOf(app).nextStartedActivity
        assertEquals(IncomingCallActivity::class.java.name, screen.component!!.className)
        assertEquals("Asha", screen.getStringExtra("callerName"))
        assertEquals("${server.address}/decline", screen.getStringExtra("declineUrl"))
    }

    @Test
    fun callUiFallsBackToTheNotificationWhenTheScreenCannotStart() {
        val activity = launchMain().get()
        val connection = ringThroughTelecom(activity, server.callData("s1"))
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).removeActivity(ComponentName(app, IncomingCallActivity::class.java))

        connection.onShowIncomingCallUi()

        assertEquals("incoming_calls_fs_v6", notifications.single().channelId)
    }

    @Test
    fun cancelIncomingCallAndStopRingingEndTheAlerts() {
        val activity = launchMain().get()
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        IncomingCallNotifier.show(activity, server.callData("s1"))
        assertTrue(vibrator.isVibrating)

        val args = mapOf("route" to "/call?type=voice&sessionId=s1", "sessionId" to "s1")
        activity.messenger.callFromFlutter("dilkicall/incoming_call", "cancelIncomingCall", args)
        assertTrue(notifications.isEmpty())
        assertFalse(vibrator.isVibrating)

        IncomingCallNotifier.show(activity, server.callData("s2"))
        activity.messenger.callFromFlutter("dilkicall/incoming_call", "stopRinging")
        assertFalse(vibrator.isVibrating)
    }

    @Test
    fun telecomAnswersAndEndsCallsButPostsTheDeclineOnlyOnRejectAndDisconnect() {
        val activity = launchMain().get()
        val answered = ringThroughTelecom(activity, server.callData("s0"))
        answered.onAnswer()
        assertEquals(Connection.STATE_ACTIVE, answered.state)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals("s0", opened.getStringExtra("sessionId"))

        val rejected = ringThroughTelecom(activity, server.callData("s1"))
        val disconnected = ringThroughTelecom(activity, server.callData("s2"))
        val aborted = ringThroughTelecom(activity, server.callData("s3"))

        rejected.onReject()
        disconnected.onDisconnect()
        assertSame(aborted, ActiveConnectionHolder.current)
        aborted.onAbort()

        waitUntil { server.requests.size == 2 }
        assertEquals(
            setOf("POST /decline {\"sessionId\":\"s1\"}", "POST /decline {\"sessionId\":\"s2\"}"),
            server.requests.toSet(),
        )
        assertEquals(DisconnectCause.REJECTED, rejected.disconnectCause.code)
        assertEquals(DisconnectCause.LOCAL, disconnected.disconnectCause.code)
        assertEquals(DisconnectCause.CANCELED, aborted.disconnectCause.code)
        assertNull(ActiveConnectionHolder.current)
    }

    @Test
    fun oemPermissionSettingsOpenOnlyWhereAVendorScreenResolves() {
        val activity = launchMain().get()
        val setup = "dilkicall/device_setup"
        // As on a device, starting a screen that isn't installed throws.
        shadowOf(app).checkActivities(true)
        assertEquals(false, activity.messenger.callFromFlutter(setup, "openOemPermissionSettings").value)

        val vendor = ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.PermissionManagerActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(vendor)
        assertEquals(true, activity.messenger.callFromFlutter(setup, "openOemPermissionSettings").value)
        assertEquals(vendor, shadowOf(app).nextStartedActivity.component)

        assertEquals("notImplemented", activity.messenger.callFromFlutter(setup, "unknown").kind)
    }
}
