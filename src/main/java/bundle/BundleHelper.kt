package bundle

import android.os.Bundle
import android.os.Parcelable

object BundleHelper {
    @Suppress("DEPRECATION")
    fun getParcelable(bundle: Bundle, key: String): Parcelable? = bundle.getParcelable(key)
}
