/*
 * Posted to the main thread by CallStatusChecker with the poll's answer. Once the screen is handled
 * or finishing it does nothing. While the call is active it polls again after a few seconds. Once
 * it is not, the caller has gone: the ringing stops, the notification goes, and the screen shows
 * the missed call with Call back and Message buttons for the routes the intent carries, or closes
 * when it carries neither.
 */
package app.actions

import android.content.Intent
import android.graphics.Color
import app.call.IncomingCallNotifier
import app.call.StatusPollRunnable
import com.example.dilkicall.IncomingCallActivity
import com.example.dilkicall.MainActivity

class DeferredAction(
    private val callIsActive: Boolean,
    private val activity: IncomingCallActivity,
    private val pollTask: StatusPollRunnable,
    private val mode: Int
) : Runnable {
    override fun run() {
        if (activity.handled || activity.isFinishing) return
        if (callIsActive) {
            activity.mainHandler.postDelayed(pollTask, POLL_INTERVAL_MILLIS)
            return
        }
        activity.handled = true
        IncomingCallNotifier.stopAlerts()
        activity.cancelNotification()
        val routes = listOf(
            "Call back" to activity.intent.getStringExtra("missedCallbackRoute"),
            "Message" to activity.intent.getStringExtra("missedMessageRoute"),
        ).filter { !it.second.isNullOrBlank() }
        if (routes.isEmpty()) {
            activity.finish()
            return
        }
        activity.nameView.text = "Missed call"
        activity.buttonRow.removeAllViews()
        for ((label, route) in routes) {
            activity.addButton(label, Color.rgb(0x15, 0x65, 0xC0)) {
                val intent = Intent(activity, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                    putExtra("route", route)
                }
                activity.startActivity(intent)
                activity.finish()
            }
        }
    }

    companion object {
        private const val POLL_INTERVAL_MILLIS = 3000L
    }
}
