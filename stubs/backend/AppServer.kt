/*
 * Stand-in for the app's server, which can't be had here: a small working replacement on loopback,
 * on a free port. POST {"sessionId"} to /decline ends that session; POST {"sessionId"} to /status
 * answers {"active": true} until the session is ended, then {"active": false}; POST {"token"} to
 * /heartbeat records the token; GET /avatar.png serves a small placeholder PNG. end(sessionId) is
 * the caller hanging up. It keeps what it received for a run or a test to read.
 */
package backend

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

class AppServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val endedSessions = ConcurrentHashMap.newKeySet<String>()

    /** Each request received, as "METHOD /path body". */
    val requests = CopyOnWriteArrayList<String>()

    /** The tokens that heartbeats carried, in order. */
    val heartbeatTokens = CopyOnWriteArrayList<String>()

    val address: String = "http://${server.address.hostString}:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            requests.add("${exchange.requestMethod} $path $body".trim())
            val json = runCatching { JSONObject(body) }.getOrDefault(JSONObject())
            val reply = when (path) {
                "/decline" -> {
                    end(json.optString("sessionId"))
                    "{}".toByteArray()
                }
                "/status" -> "{\"active\": ${json.optString("sessionId") !in endedSessions}}".toByteArray()
                "/heartbeat" -> {
                    heartbeatTokens.add(json.optString("token"))
                    "{}".toByteArray()
                }
                "/avatar.png" -> avatarPng()
                else -> null
            }
            exchange.sendResponseHeaders(if (reply == null) 404 else 200, reply?.size?.toLong() ?: -1)
            exchange.responseBody.use { out -> reply?.let(out::write) }
        }
        server.start()
    }

    /** The caller hangs up: the session's status turns inactive. */
    fun end(sessionId: String) {
        endedSessions.add(sessionId)
    }

    override fun close() = server.stop(0)

    private fun avatarPng(): ByteArray {
        val image = BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = java.awt.Color(0x1565C0)
            fillRect(0, 0, 48, 48)
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
