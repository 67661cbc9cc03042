/*
 * Sends one {success, message} map back to Dart: compareAndSet lets only the first reply through,
 * and that reply is posted to the main thread, where Flutter results must be delivered; later
 * replies are dropped.
 */
package capture

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean

class CameraOpenCallback(private val result: MethodChannel.Result)
{
    private val replied = AtomicBoolean(false)

    fun reply(success: Boolean, message: String)
    {
        if (replied.compareAndSet(false, true))
        {
            Handler(Looper.getMainLooper()).post {
                result.success(mapOf("success" to success, "message" to message))
            }
        }
    }
}
