/*
 * Answers Flutter's method calls. Mode 0 serves dilkicall/incoming_call: showIncomingCall reports
 * the call to Telecom on the self-managed account, or shows the call notification where Telecom
 * refuses it; cancelIncomingCall, stopRinging, startPresence and stopPresence. Any other mode
 * serves dilkicall/device_setup: openOemPermissionSettings. Other methods are not implemented.
 */
package call

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.telecom.TelecomManager
import androidx.core.content.ContextCompat
import app.call.IncomingCallNotifier
import com.example.dilkicall.MainActivity
import com.example.dilkicall.PresenceService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class CallMethodHandler(
    private val activity: MainActivity,
    private val mode: Int
) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (mode) {
            0 -> when (call.method) {
                "showIncomingCall" -> {
                    val data = MainActivity.stringifyMap(call.arguments).mapKeys { it.key.toString() }
                    try {
                        val extras = Bundle()
                        data.forEach { (key, value) -> extras.putString(key, value) }
                        val tm = activity.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
                        tm.addNewIncomingCall(activity.selfManagedPhoneAccountHandle(), extras)
                    } catch (_: Exception) {
                        // Telecom refused the call: ring with the full-screen notification instead.
                        IncomingCallNotifier.show(activity, data)
                    }
                    result.success(true)
                }
                "cancelIncomingCall" -> {
                    IncomingCallNotifier.cancelNotification(
                        activity,
                        call.argument<String>("route"),
                        call.argument<String>("sessionId"),
                    )
                    result.success(true)
                }
                "stopRinging" -> {
                    IncomingCallNotifier.stopAlerts()
                    IncomingCallNotifier.stopTone()
                    result.success(true)
                }
                "startPresence" -> {
                    val intent = Intent(activity, PresenceService::class.java).apply {
                        putExtra("heartbeatUrl", call.argument<String>("heartbeatUrl"))
                        putExtra("token", call.argument<String>("token"))
                    }
                    ContextCompat.startForegroundService(activity, intent)
                    result.success(true)
                }
                "stopPresence" -> {
                    val intent = Intent(activity, PresenceService::class.java)
                        .setAction("com.example.dilkicall.PRESENCE_STOP")
                    activity.startService(intent)
                    result.success(true)
                }
                else -> result.notImplemented()
            }
            else -> when (call.method) {
                "openOemPermissionSettings" -> result.success(activity.openOemPermissionSettings())
                else -> result.notImplemented()
            }
        }
    }
}
