/*
 * Makes and configures the app's notification channels (API 26 and up). The call channel, which
 * IncomingCallNotifier posts on, is high importance and silent: the notifier rings and vibrates
 * itself. The ringing and silent channels are made beside it, and the presence channel is the
 * quiet one that PresenceService posts on.
 */
package notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.graphics.Color
import android.os.VibrationEffect

object NotificationChannelHelper {
    fun prepareChannel() {}

    fun createGroup() {}

    fun createCallChannel(): NotificationChannel {
        val channel = NotificationChannel("incoming_calls_fs_v6", "Incoming calls", NotificationManager.IMPORTANCE_HIGH)
        channel.setSound(null, null)
        channel.enableVibration(false)
        return channel
    }

    fun setupCallChannel(channel: NotificationChannel) {
        channel.description = "Full-screen alerts for incoming calls"
    }

    fun createRingingChannel(): NotificationChannel =
        NotificationChannel("incoming_calls_ringing_v6", "Ringing calls", NotificationManager.IMPORTANCE_HIGH)

    fun setupRingingChannel(channel: NotificationChannel) {
        channel.description = "Incoming calls with ringtone and vibration"
    }

    fun createSilentChannel(): NotificationChannel {
        val channel = NotificationChannel("incoming_calls_silent_v6", "Silent calls", NotificationManager.IMPORTANCE_LOW)
        channel.setSound(null, null)
        return channel
    }

    fun setupSilentChannel(channel: NotificationChannel) {
        channel.description = "Incoming calls without sound"
    }

    fun applyLightSettings(channel: NotificationChannel) {
        channel.enableLights(true)
        channel.lightColor = Color.GREEN
    }

    /** Lets the channel through Do Not Disturb. */
    fun applyBypassSettings(channel: NotificationChannel) {
        channel.setBypassDnd(true)
    }

    /** Shows the whole notification on the lock screen. */
    fun applyPublicVisibility(channel: NotificationChannel) {
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }

    fun applyVibrationSettings(channel: NotificationChannel) {
        channel.enableVibration(true)
    }

    /** Repeats the pattern from its start, as vibrate(pattern, 0) does below API 26. */
    fun createVibrationEffect(pattern: LongArray): VibrationEffect = VibrationEffect.createWaveform(pattern, 0)

    fun createPresenceChannel(): NotificationChannel =
        NotificationChannel("presence_service", "Online presence", NotificationManager.IMPORTANCE_LOW)

    fun configureChannel(channel: NotificationChannel) {
        channel.description = "Shown while you are online for calls"
    }

    fun applyChannelSettings(channel: NotificationChannel) {
        channel.setSound(null, null)
        channel.enableVibration(false)
        channel.setShowBadge(false)
    }
}
