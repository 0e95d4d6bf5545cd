/*
 * Acts as an incoming call in the platform telecom framework and maps its answer, reject,
 * disconnect and abort callbacks onto the app. Callers set data after construction; it supplies
 * the route, session ID and decline URL that the callbacks use. Reject and disconnect report the
 * decline on a background thread, while abort does not. Every ending callback destroys the
 * connection and clears the shared active-connection slot only when it still points here.
 * onShowIncomingCallUi falls back to IncomingCallNotifier when the call activity cannot start.
 */
package app.call

import android.content.Context
import android.content.Intent
import android.telecom.Connection
import android.telecom.DisconnectCause
import app.connection.ActiveConnectionHolder
import com.example.dilkicall.IncomingCallActivity
import com.example.dilkicall.MainActivity
import registry.ConnectionRegistry
import kotlin.concurrent.thread

class IncomingConnection(private val context: Context) : Connection() {
    /**
     * Stays empty until a caller assigns it, so the callbacks find no route or session ID before
     * then.
     */
    var data: Map<String, Any?> = emptyMap()

    init {
        // Registers during construction, so the registry holds the connection before data is
        // assigned.
        ConnectionRegistry.register(this)
        setAudioModeIsVoip(true)
        connectionCapabilities = CAPABILITY_SUPPORT_HOLD or CAPABILITY_HOLD
    }

    override fun onAnswer() {
        answer()
    }

    override fun onReject() {
        declineCall()
        setDisconnected(DisconnectCause(DisconnectCause.REJECTED))
        destroy()
        // Compares against this object, so a newer connection stored in the holder is left in
        // place.
        if (ActiveConnectionHolder.current == this) {
            ActiveConnectionHolder.current = null
        }
    }

    override fun onDisconnect() {
        declineCall()
        setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
        destroy()
        if (ActiveConnectionHolder.current == this) {
            ActiveConnectionHolder.current = null
        }
    }

    override fun onAbort() {
        // Unlike reject and disconnect, abort sends no decline request.
        setDisconnected(DisconnectCause(DisconnectCause.CANCELED))
        destroy()
        if (ActiveConnectionHolder.current == this) {
            ActiveConnectionHolder.current = null
        }
    }

    fun answer() {
        // Marks the call active before opening the app, so the call is active even when
        // startActivity throws and the exception is swallowed.
        setActive()
        val route = data["route"] as String?
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("route", route)
            putExtra("sessionId", this@IncomingConnection.data["sessionId"] as String?)
        }
        try {
            context.startActivity(intent)
        } catch (_: Exception) {}
    }

    fun declineCall() {
        val sessionId = data["sessionId"] as String?
        val declineUrl = data["declineUrl"] as String?
        if (!sessionId.isNullOrBlank() && !declineUrl.isNullOrBlank()) {
            // Runs the request on a new thread so the telecom callback does not block; the 2 is
            // passed to RequestTask as it stands.
            thread(block = RequestTask(sessionId, 2, declineUrl))
        }
    }

    override fun onShowIncomingCallUi() {
        var launched = false
        try {
            // Any exception thrown while the activity starts leaves launched false, which triggers
            // the fallback below.
            context.startActivity(IncomingCallActivity.buildIntent(context, data))
            launched = true
        } catch (_: Exception) {
        }
        if (!launched) {
            // Activity could not start — fall back to a full-screen ringing
            // notification that the callee can still act on.
            IncomingCallNotifier.show(context, data)
        }
    }
}
