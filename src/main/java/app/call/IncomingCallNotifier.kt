/*
 * Shows an incoming-call alert as a call-style notification that can open a full-screen activity,
 * while ringing the default ringtone and vibrating the device itself. The object keeps one
 * ringtone and one vibrator in shared state, and a main-looper handler stops them after 45
 * seconds. show first rebuilds the notification channels, then resets any earlier alerts, starts
 * new ones and posts the notification. stopAlerts ends them early. cancelNotification derives the
 * same ID as show from the route and session ID, so it removes the notification that show posted.
 */
package app.call

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import com.example.dilkicall.CallActionReceiver
import com.example.dilkicall.IncomingCallActivity
import com.example.dilkicall.MainActivity
import com.example.dilkicall.R
import notifications.NotificationChannelHelper

object IncomingCallNotifier {
    /**
     * Runs the auto-stop on the main thread; stopAlerts removes the pending runnable, so only one
     * timer is ever queued.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var toneGenerator: ToneGenerator? = null
    private var ringtone: Ringtone? = null
    private var vibrator: Vibrator? = null
    private val stopRunnable = Runnable { stopAlerts() }

    fun createChannels(context: Context) {
        // Notification channels exist only from API 26, so older devices skip this and rely on the
        // builder's own settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Each channel is created each time show runs; Android leaves the sound and vibration of
        // an existing channel ID as they are, so later changes here do not reach channels that
        // were already created.
        NotificationChannelHelper.prepareChannel()
        val callChannel = NotificationChannelHelper.createCallChannel()
        NotificationChannelHelper.setupCallChannel(callChannel)
        NotificationChannelHelper.applyLightSettings(callChannel)
        NotificationChannelHelper.applyBypassSettings(callChannel)
        NotificationChannelHelper.applyPublicVisibility(callChannel)
        notificationManager.createNotificationChannel(callChannel)

        // Ringing channel with ringtone sound and vibration
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        NotificationChannelHelper.prepareChannel()
        val ringingChannel = NotificationChannelHelper.createRingingChannel()
        NotificationChannelHelper.setupRingingChannel(ringingChannel)

        ringingChannel.setSound(soundUri, audioAttributes)
        NotificationChannelHelper.applyVibrationSettings(ringingChannel)
        // Alternates off and on times in milliseconds, starting with off: no delay, buzz 700,
        // pause 350, buzz 700, pause 350, buzz 1000.
        ringingChannel.vibrationPattern = longArrayOf(0, 700, 350, 700, 350, 1000)
        NotificationChannelHelper.applyPublicVisibility(ringingChannel)
        notificationManager.createNotificationChannel(ringingChannel)

        NotificationChannelHelper.prepareChannel()
        val silentChannel = NotificationChannelHelper.createSilentChannel()
        NotificationChannelHelper.setupSilentChannel(silentChannel)
        NotificationChannelHelper.applyPublicVisibility(silentChannel)
        notificationManager.createNotificationChannel(silentChannel)
    }

    fun show(context: Context, data: Map<String, Any?>) {
        createChannels(context)

        // A missing sessionType counts as "voice", so the /call route below is the default.
        val sessionType = data["sessionType"] as String? ?: "voice"
        val sessionId = data["sessionId"] as String? ?: "incoming-call"

        val title = (data["title"] as String?) ?: if (sessionType == "video") "Incoming video call" else "Incoming voice call"
        val body = (data["body"] as String?) ?: "A seeker is waiting. Tap to answer."

        // Build deep link route for the callee
        val route = (data["route"] as String?)
            ?: if (sessionType == "video" || sessionType == "voice") {
                "/call?type=$sessionType&name=Advisor&sessionId=$sessionId"
            } else {
                "/advisor-call?type=$sessionType&name=Seeker&sessionId=$sessionId"
            }

        val notificationId = notificationId(route, sessionId)

        // The check is case-sensitive, so a title with "Chat" still falls back to "Incoming call".
        val callerName = (data["advisorName"] as String?)?.takeIf { it.isNotBlank() }
            ?: if (title.contains("chat")) "Incoming chat" else "Incoming call"

        // Stops any alert from an earlier call and clears its timer before the new 45-second stop
        // is queued, which matches setTimeoutAfter below.
        stopAlerts()
        handler.postDelayed(stopRunnable, 45000)

        // Play phone ringtone
        try {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            val player = RingtoneManager.getRingtone(context.applicationContext, uri)
            player?.apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    audioAttributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                }
                // Looping exists only from API 28; below that the ringtone plays once while the
                // vibration keeps going.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isLooping = true
                play()
            }
            // If getRingtone returns null or an exception is thrown, the field is left null and
            // stopAlerts has nothing to stop.
            ringtone = player
        } catch (_: Exception) {}

        // Start vibration
        try {
            vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            val pattern = longArrayOf(0, 700, 800)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator?.vibrate(NotificationChannelHelper.createVibrationEffect(pattern))
            } else {
                @Suppress("DEPRECATION")
                vibrator?.vibrate(pattern, 0)
            }
        } catch (_: Exception) {}

        // Full screen intent — launches IncomingCallActivity
        val fullScreenIntent = Intent(context, IncomingCallActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("route", route)
            putExtra("sessionId", sessionId)
            putExtra("sessionType", sessionType)
            putExtra("callerName", callerName)
            putExtra("callerAvatarUrl", data["callerAvatarUrl"] as String?)
            putExtra("declineUrl", data["declineUrl"] as String?)
            putExtra("statusUrl", data["statusUrl"] as String?)
            putExtra("notificationId", notificationId)
            putExtra("callerUserId", data["callerUserId"] as String?)
            putExtra("missedCallbackRoute", data["missedCallbackRoute"] as String?)
            putExtra("missedMessageRoute", data["missedMessageRoute"] as String?)
        }

        // This and the answer intent share notificationId as their request code, but they target
        // different activities, so neither replaces the other.
        val pendingFullScreen = PendingIntent.getActivity(
            context, notificationId, fullScreenIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Answer intent — opens MainActivity on the call route
        val mainIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("route", route)
            putExtra("sessionId", sessionId)
        }
        val answerIntent = PendingIntent.getActivity(
            context, notificationId, mainIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Decline action intent — broadcast to CallActionReceiver
        val declineIntent = Intent(context, CallActionReceiver::class.java).apply {
            action = "com.example.dilkicall.ACTION_DECLINE"
            putExtra("notificationId", notificationId)
            putExtra("sessionId", sessionId)
            putExtra("declineUrl", data["declineUrl"] as String?)
        }
        // The offset keeps the decline request code apart from the activity request codes; the Int
        // addition wraps around when the hash is near the maximum.
        val pendingDecline = PendingIntent.getBroadcast(
            context, notificationId + 100000, declineIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val callerPerson = Person.Builder()
            .setName(callerName)
            .build()

        // Posts on the full-screen call channel, not on the ringing channel, so the sound and
        // vibration come from the ringtone and vibrator started above.
        val notification = NotificationCompat.Builder(context, "incoming_calls_fs_v6")
            .setSmallIcon(R.drawable.ic_call_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setFullScreenIntent(pendingFullScreen, true)
            .setTimeoutAfter(45000)
            .setStyle(
                NotificationCompat.CallStyle.forIncomingCall(callerPerson, pendingDecline, answerIntent)
            )
            .build()

        try {
            // A SecurityException from notify is swallowed; the ringtone and vibration still run
            // until the 45-second stop or stopAlerts.
            NotificationManagerCompat.from(context).notify(notificationId, notification)
        } catch (_: SecurityException) {}
    }

    /**
     * Safe to call at any time: each step tolerates null fields and exceptions, and afterwards the
     * fields are null.
     */
    fun stopAlerts() {
        handler.removeCallbacks(stopRunnable)
        try {
            ringtone?.stop()
        } catch (_: Exception) {}
        try {
            vibrator?.cancel()
        } catch (_: Exception) {}
        ringtone = null
        vibrator = null
    }

    fun stopTone() {
        try {
            toneGenerator?.stopTone()
            toneGenerator?.release()
        } catch (_: Exception) {
        } finally {
            // Clearing in finally makes later calls no-ops, even when stopTone or release throws.
            toneGenerator = null
        }
    }

    fun cancelNotification(context: MainActivity, route: String?, sessionId: String?) {
        stopAlerts()
        val notificationId = notificationId(route, sessionId)
        NotificationManagerCompat.from(context).cancel(null, notificationId)
    }

    private fun notificationId(route: String?, sessionId: String?): Int {
        // Example: sessionId "abc" gives "abc".hashCode() whatever the route; a blank sessionId
        // and a null route both fall back to "incoming-call". The hash may be negative.
        val source = sessionId?.takeIf { it.isNotBlank() } ?: route?.takeIf { it.isNotBlank() } ?: "incoming-call"
        return source.hashCode()
    }
}
