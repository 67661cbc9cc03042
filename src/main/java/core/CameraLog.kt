/*
 * Writes a warning-level message to Logcat under the given tag.
 */
package core

import android.util.Log

object CameraLog
{
    fun warn(tag: String, message: String)
    {
        Log.w(tag, message)
    }
}
