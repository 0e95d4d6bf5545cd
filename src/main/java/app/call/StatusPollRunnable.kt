/*
 * Each run starts a new thread running CallStatusChecker and passes itself along, so the posted
 * follow-up carries this same runnable.
 */
package app.call

import com.example.dilkicall.IncomingCallActivity
import kotlin.concurrent.thread

class StatusPollRunnable(
    private val url: String,
    private val activity: IncomingCallActivity,
    private val sessionId: String
) : Runnable {
    override fun run() {
        thread(block = CallStatusChecker(url, activity, sessionId, this))
    }
}
