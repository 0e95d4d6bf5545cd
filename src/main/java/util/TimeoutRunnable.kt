/*
 * One heartbeat of PresenceService, run on its executor's thread: POSTs {"token": token} to the
 * service's heartbeatUrl through RequestTask mode 0, and sends nothing while either is missing.
 */
package util

import app.call.RequestTask
import com.example.dilkicall.PresenceService
import org.json.JSONObject

class TimeoutRunnable(
    private val mode: Int,
    private val service: PresenceService
) : Runnable {
    override fun run() {
        val heartbeatUrl = service.heartbeatUrl
        val token = service.token
        if (heartbeatUrl.isNullOrBlank() || token.isNullOrBlank()) return
        RequestTask(JSONObject().put("token", token).toString(), 0, heartbeatUrl)()
    }
}
