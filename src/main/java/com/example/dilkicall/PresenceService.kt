package com.example.dilkicall

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import notifications.NotificationChannelHelper
import util.TimeoutRunnable
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class PresenceService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    @Volatile
    var heartbeatUrl: String? = null

    @Volatile
    var token: String? = null
    private var executor: ScheduledExecutorService? = null
    private var heartbeatTask: ScheduledFuture<*>? = null

    override fun onDestroy() {
        heartbeatTask?.cancel(true)
        executor?.shutdownNow()
        heartbeatTask = null
        executor = null
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "com.example.dilkicall.PRESENCE_STOP" -> {
                heartbeatTask?.cancel(true)
                executor?.shutdownNow()
                heartbeatTask = null
                executor = null
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }
            else -> {
                heartbeatUrl = intent?.getStringExtra("heartbeatUrl") ?: heartbeatUrl
                token = intent?.getStringExtra("token") ?: token
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannelHelper.createGroup()
                    val channel = NotificationChannelHelper.createPresenceChannel()
                    NotificationChannelHelper.configureChannel(channel)
                    NotificationChannelHelper.applyChannelSettings(channel)
                    val manager =
                        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    manager.createNotificationChannel(channel)
                }

                val openIntent = Intent(this, MainActivity::class.java).apply {
                    this.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                }
                val pendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    openIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )

                val builder = NotificationCompat.Builder(this, "presence_service")
                builder.setSmallIcon(R.drawable.ic_notification)
                builder.setContentTitle("You're online for calls")
                builder.setContentText("Konnect is keeping you reachable for seekers.")
                // Low priority
                builder.setPriority(NotificationCompat.PRIORITY_LOW)
                builder.setOngoing(true)
                builder.setShowWhen(false)
                builder.setContentIntent(pendingIntent)
                val notification = builder.build()

                startForeground(4711, notification)

                if (executor == null) {
                    executor = Executors.newSingleThreadScheduledExecutor()
                    val runnable = TimeoutRunnable(9, this)
                    heartbeatTask = executor!!.scheduleWithFixedDelay(
                        runnable,
                        0,
                        HEARTBEAT_INTERVAL_SECONDS,
                        TimeUnit.SECONDS,
                    )
                }
                return START_STICKY
            }
        }
    }

    companion object {
        private const val HEARTBEAT_INTERVAL_SECONDS = 60L
    }
}
