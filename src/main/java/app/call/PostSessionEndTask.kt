/*
 * POSTs a JSON body holding only the session id to the given URL, with 8-second timeouts. It then
 * finishes the broadcast's pending result.
 */
package app.call

import android.content.BroadcastReceiver
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

class PostSessionEndTask(
    private val url: String,
    private val pendingResult: BroadcastReceiver.PendingResult,
    private val sessionId: String
) : () -> Unit {
    override fun invoke() {
        try {
            val httpURLConnection = URL(url).openConnection() as HttpURLConnection
            httpURLConnection.requestMethod = "POST"
            httpURLConnection.connectTimeout = 8000
            httpURLConnection.readTimeout = 8000
            httpURLConnection.doOutput = true
            httpURLConnection.setRequestProperty("Content-Type", "application/json")

            val json = JSONObject().put("sessionId", sessionId).toString()
            OutputStreamWriter(httpURLConnection.outputStream).use { writer ->
                writer.write(json)
            }
            // Reading responseCode waits for the server's reply; the code itself is ignored.
            httpURLConnection.responseCode
            httpURLConnection.disconnect()
        } catch (e: Exception) {
        } finally {
            // Runs in finally, so the pending result is finished even when the request throws or
            // times out.
            pendingResult.finish()
        }
    }
}
