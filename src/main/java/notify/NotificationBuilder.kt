/*
 * Collects a notification's fields and builds it on channelId. notification holds the icon and the
 * flags that setFlag sets; build carries them, with the other fields, into the result.
 */
package notify

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat

class NotificationBuilder(private val context: Context, private val channelId: String) {
    val notification = Notification()
    var contentTitle: CharSequence? = null
    var contentText: CharSequence? = null
    var priority = NotificationCompat.PRIORITY_DEFAULT
    var showWhen = true
    var contentIntent: PendingIntent? = null

    fun setFlag(flag: Int, on: Boolean) {
        notification.flags = if (on) notification.flags or flag else notification.flags and flag.inv()
    }

    fun build(): Notification {
        val built = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(notification.icon)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setPriority(priority)
            .setShowWhen(showWhen)
            .setContentIntent(contentIntent)
            .build()
        built.flags = built.flags or notification.flags
        return built
    }

    companion object {
        private const val MAX_CHARSEQUENCE_LENGTH = 5 * 1024

        /** Cuts a text longer than the limit; shorter ones come back as they are. */
        fun limitCharSequenceLength(text: CharSequence?): CharSequence? {
            if (text == null || text.length <= MAX_CHARSEQUENCE_LENGTH) return text
            return text.subSequence(0, MAX_CHARSEQUENCE_LENGTH)
        }
    }
}
