/*
 * Posted to the main thread by RequestTask once the avatar has loaded: puts the bitmap into the
 * call screen's avatar view.
 */
package app.ui

import android.graphics.Bitmap
import com.example.dilkicall.IncomingCallActivity

class BitmapUpdater(
    private val mode: Int,
    private val activity: IncomingCallActivity,
    private val bitmap: Bitmap
) : Runnable {
    override fun run() {
        activity.avatarView.setImageBitmap(bitmap)
    }
}
