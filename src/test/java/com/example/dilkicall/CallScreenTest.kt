package com.example.dilkicall

import android.app.Notification
import android.os.Looper
import android.os.Vibrator
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.widget.Button
import app.call.IncomingCallNotifier
import app.connection.ActiveConnectionHolder
import backend.AppServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CallScreenTest {
    private val server = AppServer()
    private val app = RuntimeEnvironment.getApplication()
    private val vibrator get() = shadowOf(app.getSystemService(Vibrator::class.java))
    private val mainLooper get() = shadowOf(Looper.getMainLooper())

    @After
    fun tearDown() {
        ActiveConnectionHolder.current = null
        server.close()
    }

    private fun launchScreen(data: Map<String, String>) =
        Robolectric.buildActivity(IncomingCallActivity::class.java, IncomingCallActivity.buildIntent(app, data)).setup().get()

    private fun IncomingCallActivity.buttons() = (0 until buttonRow.childCount).map { buttonRow.getChildAt(it) as Button }

    private fun IncomingCallActivity.tap(label: String) = buttons().single { it.text == label }.performClick()

    @Test
    fun callNotificationIsFullScreenWithAnswerAndDeclineAndStopsRingingAfter45Seconds() {
        IncomingCallNotifier.show(app, server.callData("s1"))

        val notification = notifications.single()
        assertEquals("incoming_calls_fs_v6", notification.channelId)
        assertEquals(Notification.CATEGORY_CALL, notification.category)
        assertEquals(
            IncomingCallActivity::class.java.name,
            shadowOf(notification.fullScreenIntent).savedIntent.component!!.className,
        )
        assertEquals(listOf("Decline", "Answer"), notification.actions.map { it.title.toString() })
        assertEquals(0, vibrator.repeat)

        mainLooper.idleFor(Duration.ofSeconds(44))
        assertFalse(vibrator.isCancelled)
        mainLooper.idleFor(Duration.ofSeconds(1))
        assertTrue(vibrator.isCancelled)
    }

    @Test
    fun callScreenShowsTheCallerAndLoadsTheAvatar() {
        val screen = launchScreen(server.callData("s1", "callerAvatarUrl" to "${server.address}/avatar.png"))

        assertEquals("Asha", screen.nameView.text)
        assertEquals(listOf("Decline", "Answer"), screen.buttons().map { it.text })
        waitUntil { screen.avatarView.drawable != null }
        assertEquals(listOf("GET /avatar.png"), server.requests)
    }

    @Test
    fun answerOpensTheAppOnTheCallOrAnswersTheHeldConnection() {
        val screen = launchScreen(server.callData("s1"))
        screen.tap("Answer")
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals("/call?type=voice&sessionId=s1", opened.getStringExtra("route"))
        assertEquals("s1", opened.getStringExtra("sessionId"))
        assertTrue(screen.isFinishing)

        val connection = ringThroughTelecom(launchMain().get(), server.callData("s2"))
        launchScreen(server.callData("s2")).tap("Answer")
        assertEquals(Connection.STATE_ACTIVE, connection.state)
    }

    @Test
    fun declinePostsTheDeclineAndRejectsTheHeldConnection() {
        val screen = launchScreen(server.callData("s1"))
        screen.tap("Decline")
        waitUntil { server.requests.isNotEmpty() }
        assertEquals(listOf("POST /decline {\"sessionId\":\"s1\"}"), server.requests)
        assertTrue(screen.isFinishing)

        val connection = ringThroughTelecom(launchMain().get(), server.callData("s2"))
        launchScreen(server.callData("s2")).tap("Decline")
        waitUntil { server.requests.size == 2 }
        assertEquals("POST /decline {\"sessionId\":\"s2\"}", server.requests[1])
        assertEquals(DisconnectCause.REJECTED, connection.disconnectCause.code)
        assertNull(ActiveConnectionHolder.current)
    }

    @Test
    fun pollGoesOnWhileTheCallerWaitsAndShowsTheMissedCallOnceTheyHangUp() {
        val statusUrl = "statusUrl" to "${server.address}/status"
        val screen = launchScreen(server.callData("s1", statusUrl, "missedCallbackRoute" to "/call-back"))
        // The first answer was active: the next poll waits on the screen's handler (a Runnable is
        // a message with what 0).
        waitUntil { server.requests.size == 1 && screen.mainHandler.hasMessages(0) }
        assertEquals("Asha", screen.nameView.text)

        server.end("s1")
        mainLooper.idleFor(Duration.ofSeconds(3))
        waitUntil { screen.nameView.text == "Missed call" }
        assertEquals(2, server.requests.count { it == "POST /status {\"sessionId\":\"s1\"}" })
        assertEquals(listOf("Call back"), screen.buttons().map { it.text })
        screen.tap("Call back")
        assertEquals("/call-back", shadowOf(app).nextStartedActivity.getStringExtra("route"))
        assertTrue(screen.isFinishing)

        server.end("s2")
        val withoutRoutes = launchScreen(server.callData("s2", statusUrl))
        waitUntil { withoutRoutes.isFinishing }
    }

    @Test
    fun declineFromTheNotificationStopsRingingAndPostsTheDecline() {
        IncomingCallNotifier.show(app, server.callData("s1"))

        notifications.single().actions.single { it.title.toString() == "Decline" }.actionIntent.send()
        waitUntil { server.requests.isNotEmpty() }

        assertEquals(listOf("POST /decline {\"sessionId\":\"s1\"}"), server.requests)
        assertTrue(notifications.isEmpty())
        assertTrue(vibrator.isCancelled)
    }
}
