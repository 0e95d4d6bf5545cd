package result

import android.app.Activity
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import parcel.ParcelableCreator

class ActivityResult(
    val resultCode: Int,
    val data: Intent?
) : Parcelable {
    override fun toString(): String {
        return "ActivityResult{" +
                "resultCode=" +
                when (resultCode) {
                    Activity.RESULT_CANCELED -> "RESULT_CANCELED"
                    Activity.RESULT_OK -> "RESULT_OK"
                    else -> resultCode.toString()
                } +
                ", data=" +
                data +
                '}'
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(resultCode)
        dest.writeInt(if (data == null) 0 else 1)
        data?.writeToParcel(dest, flags)
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        @JvmField
        val CREATOR: Parcelable.Creator<ActivityResult> =
            ParcelableCreator(28) as Parcelable.Creator<ActivityResult>
    }
}
