/*
 * Does one kind of network work on the calling thread, chosen by mode. Mode 0 POSTs payload as a
 * ready-made JSON string with 5-second timeouts. Modes 1 and 2 wrap payload as a session id in a
 * JSON object and POST it with 8-second timeouts. Any other mode treats payload as an
 * IncomingCallActivity and url as an image address, then downloads and decodes the image. Network
 * and decoding failures are caught and dropped.
 */
package app.call

import android.graphics.BitmapFactory
import com.example.dilkicall.IncomingCallActivity
import app.ui.BitmapUpdater
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

class RequestTask(
    private val payload: Any,
    private val mode: Int,
    private val url: String
) : () -> Unit {
    override fun invoke() {
        when (mode) {
            0 -> {
                // The cast sits outside the try, so a payload that is not a String makes a
                // ClassCastException leave invoke.
                val json = payload as String
                try {
                    val httpURLConnection = URL(url).openConnection() as HttpURLConnection
                    httpURLConnection.requestMethod = "POST"
                    httpURLConnection.connectTimeout = 5000
                    httpURLConnection.readTimeout = 5000
                    httpURLConnection.doOutput = true
                    httpURLConnection.setRequestProperty("Content-Type", "application/json")
                    OutputStreamWriter(httpURLConnection.outputStream).use { writer ->
                        writer.write(json)
                    }
                    // Reading responseCode makes the call wait for the reply; the value is not
                    // used.
                    httpURLConnection.responseCode
                    httpURLConnection.disconnect()
                } catch (e: Exception) {
                }
            }
            1 -> {
                val sessionId = payload as String
                try {
                    val httpURLConnection = URL(url).openConnection() as HttpURLConnection
                    httpURLConnection.requestMethod = "POST"
                    httpURLConnection.connectTimeout = 8000
                    httpURLConnection.readTimeout = 8000
                    httpURLConnection.doOutput = true
                    httpURLConnection.setRequestProperty("Content-Type", "application/json")
                    // The body is an object with the single field sessionId, built by JSONObject
                    // so the id is escaped.
                    val json = JSONObject().put("sessionId", sessionId).toString()
                    OutputStreamWriter(httpURLConnection.outputStream).use { writer ->
                        writer.write(json)
                    }
                    httpURLConnection.responseCode
                    httpURLConnection.disconnect()
                } catch (e: Exception) {
                }
            }
            2 -> {
                val sessionId = payload as String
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
                    httpURLConnection.responseCode
                    httpURLConnection.disconnect()
                } catch (e: Exception) {
                }
            }
            else -> {
                val activity = payload as IncomingCallActivity
                val avatarUrl = this.url
                try {
                    // The timeouts are set before inputStream opens the connection; the request
                    // uses the default GET.
                    val conn = (URL(avatarUrl).openConnection() as HttpURLConnection).apply {
                        connectTimeout = 6000
                        readTimeout = 6000
                    }
                    // decodeStream returns null for data it cannot decode, and nothing is posted
                    // in that case.
                    val bitmap = BitmapFactory.decodeStream(conn.inputStream)
                    conn.disconnect()
                    if (bitmap != null) {
                        // Passes the bitmap from this worker thread to the thread behind
                        // mainHandler, wrapped in BitmapUpdater with code 9.
                        activity.mainHandler.post(
                            BitmapUpdater(9, activity, bitmap)
                        )
                    }
                } catch (e: Exception) {
                }
            }
        }
    }
}
