/*
 * What a result registry caller hands in: turns a result code and its Intent into the result O.
 */
package contract

import android.content.Intent

abstract class ResultContract<I, O> {
    abstract fun parseResult(resultCode: Int, intent: Intent?): O
}
