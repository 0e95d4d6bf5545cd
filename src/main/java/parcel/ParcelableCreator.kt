/*
 * The Parcelable.Creator behind ActivityResult.CREATOR (mode 28) and IntentSenderRequest.CREATOR
 * (any other mode). createFromParcel reads back what each class's writeToParcel writes.
 */
package parcel

import android.content.Intent
import android.content.IntentSender
import android.os.Parcel
import android.os.Parcelable
import result.ActivityResult
import result.IntentSenderRequest

class ParcelableCreator(private val mode: Int) : Parcelable.Creator<Any> {
    @Suppress("DEPRECATION")
    override fun createFromParcel(source: Parcel): Any {
        return when (mode) {
            28 -> {
                val resultCode = source.readInt()
                val data = if (source.readInt() == 0) null else Intent.CREATOR.createFromParcel(source)
                ActivityResult(resultCode, data)
            }
            else -> IntentSenderRequest(
                source.readParcelable<IntentSender>(IntentSender::class.java.classLoader)!!,
                source.readParcelable<Intent>(Intent::class.java.classLoader),
                source.readInt(),
                source.readInt()
            )
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun newArray(size: Int): Array<Any?> {
        return when (mode) {
            28 -> arrayOfNulls<ActivityResult>(size)
            else -> arrayOfNulls<IntentSenderRequest>(size)
        } as Array<Any?>
    }
}
