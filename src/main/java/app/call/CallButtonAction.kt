/*
 * Handles the incoming-call buttons: mode 0 declines and any other mode answers. Both paths mark
 * the activity handled, stop alerts and cancel the notification, then use the connection in
 * ActiveConnectionHolder if there is one. Without a connection, decline POSTs to declineUrl on a
 * new thread and answer reopens MainActivity. The activity finishes on every path.
 */
package app.call

import android.content.Intent
import android.telecom.DisconnectCause
import com.example.dilkicall.IncomingCallActivity
import com.example.dilkicall.MainActivity
import app.connection.ActiveConnectionHolder
import kotlin.concurrent.thread

class CallButtonAction(
    private val activity: IncomingCallActivity,
    private val mode: Int
) : () -> Unit {
    override fun invoke() {
        when (mode) {
            0 -> {
                activity.handled = true
                IncomingCallNotifier.stopAlerts()
                activity.cancelNotification()
                val existing = ActiveConnectionHolder.current
                if (existing != null) {
                    existing.declineCall()
                    // Declines first, then marks the connection disconnected as REJECTED, then
                    // destroys it.
                    existing.setDisconnected(DisconnectCause(DisconnectCause.REJECTED))
                    existing.destroy()
                    // The identity check keeps a connection stored after this one was read from
                    // being cleared.
                    if (ActiveConnectionHolder.current === existing) {
                        ActiveConnectionHolder.current = null
                    }
                    activity.finish()
                } else {
                    val sessionId = activity.sessionId
                    val declineUrl = activity.declineUrl
                    // A null or blank session id or URL means no decline request is sent, but the
                    // screen still closes.
                    if (!sessionId.isNullOrBlank() && !declineUrl.isNullOrBlank()) {
                        thread(block = RequestTask(sessionId, 1, declineUrl))
                    }
                    IncomingCallNotifier.stopAlerts()
                    activity.cancelNotification()
                    activity.finish()
                }
            }
            else -> {
                activity.handled = true
                IncomingCallNotifier.stopAlerts()
                activity.cancelNotification()
                val existing = ActiveConnectionHolder.current
                if (existing != null) {
                    existing.answer()
                    activity.finish()
                } else {
                    val intent = Intent(activity, MainActivity::class.java).apply {
                        // Together these flags bring an existing MainActivity to the top, drop the
                        // activities above it and deliver the extras to it rather than stacking a
                        // second instance.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        putExtra("route", activity.route)
                        putExtra("sessionId", activity.sessionId)
                    }
                    activity.startActivity(intent)
                    activity.finish()
                }
            }
        }
    }
}
