/*
 * Writes debug messages to the Android log under the tag MLog.
 */
package unnamed

import android.util.Log

object MLog {
    @JvmStatic
    fun d(msg: String) {
        Log.d("MLog", msg)
    }
}
