/*
 * Receives the call notification's decline action (com.example.dilkicall.ACTION_DECLINE): stops
 * the ringing, cancels the notification and POSTs the decline in the background.
 */
package com.example.dilkicall

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import app.call.IncomingCallNotifier
import app.call.PostSessionEndTask
import kotlin.concurrent.thread

class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        IncomingCallNotifier.stopAlerts()
        NotificationManagerCompat.from(context).cancel(intent.getIntExtra("notificationId", 0))
        val sessionId = intent.getStringExtra("sessionId")
        val declineUrl = intent.getStringExtra("declineUrl")
        if (!sessionId.isNullOrBlank() && !declineUrl.isNullOrBlank()) {
            thread(block = PostSessionEndTask(declineUrl, goAsync(), sessionId))
        }
    }
}
