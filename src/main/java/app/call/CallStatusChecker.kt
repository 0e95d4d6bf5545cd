/*
 * Asks the server on a background thread whether a session is still active. It POSTs the session
 * id as JSON and reads "active" from the JSON reply. The result is always posted to the
 * activity's mainHandler, with the poll task, inside DeferredAction with code 6.
 */
package app.call

import app.actions.DeferredAction
import com.example.dilkicall.IncomingCallActivity
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

class CallStatusChecker(
    private val url: String,
    private val activity: IncomingCallActivity,
    private val sessionId: String,
    private val pollTask: StatusPollRunnable
) : () -> Unit {
    override fun invoke() {
        // Starts true, so a failed request, a timeout or an error status leaves the call counted
        // as active.
        var callIsActive = true
        var httpURLConnection: HttpURLConnection? = null
        try {
            httpURLConnection = URL(url).openConnection() as HttpURLConnection
            httpURLConnection.requestMethod = "POST"
            httpURLConnection.connectTimeout = 6000
            httpURLConnection.readTimeout = 6000
            httpURLConnection.doOutput = true
            httpURLConnection.setRequestProperty("Content-Type", "application/json")
            val json = JSONObject().put("sessionId", sessionId).toString()
            OutputStreamWriter(httpURLConnection.outputStream).use { it.write(json) }
            val response = httpURLConnection.inputStream.bufferedReader().readText()
            // A reply that isn't JSON, or has no "active", still counts as active.
            callIsActive = JSONObject(response).optBoolean("active", true)
        } catch (e: Exception) {
        } finally {
            // In finally, so a timeout or an error status also closes the connection.
            httpURLConnection?.disconnect()
        }
        activity.mainHandler.post(
            DeferredAction(callIsActive, activity, pollTask, 6)
        )
    }
}
