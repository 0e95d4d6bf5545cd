package com.example.dilkicall

import android.app.Notification
import backend.AppServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PresenceServiceTest {
    private val server = AppServer()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = server.close()

    @Test
    fun presenceFromFlutterRunsTheForegroundHeartbeatUntilStopped() {
        val activity = launchMain().get()
        val args = mapOf("heartbeatUrl" to "${server.address}/heartbeat", "token" to "tok-1")
        activity.messenger.callFromFlutter("dilkicall/incoming_call", "startPresence", args)
        // Robolectric does not run started services by itself. So the queued intent is built into
        // a service instance, and onStartCommand is called with start id 1.
        val service = Robolectric.buildService(PresenceService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)

        val presence = shadowOf(service.get())
        val notification = presence.lastForegroundNotification
        assertEquals(4711, presence.lastForegroundNotificationId)
        assertEquals("presence_service", notification.channelId)
        assertEquals("You're online for calls", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // The heartbeat is sent off the main thread. waitUntil polls for up to 10 s, idling the
        // main looper between checks.
        waitUntil { server.heartbeatTokens.isNotEmpty() }
        assertEquals(listOf("tok-1"), server.heartbeatTokens)

        activity.messenger.callFromFlutter("dilkicall/incoming_call", "stopPresence")
        // The stop request reaches the same service instance as a second intent, with start id 2.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertTrue(presence.isStoppedBySelf)
        assertTrue(presence.isForegroundStopped)
        assertTrue(presence.notificationShouldRemoved)
    }
}
