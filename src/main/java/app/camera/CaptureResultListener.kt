/*
 * Ends its future with the first capture result that passes check; CameraControl feeds results in
 * through onCaptureResult.
 */
package app.camera

import android.hardware.camera2.TotalCaptureResult
import androidx.concurrent.futures.CallbackToFutureAdapter
import checks.ResultCheck
import com.google.common.util.concurrent.ListenableFuture

class CaptureResultListener(private val check: ResultCheck)
{
    /**
     * Initialized before future, so a completer stored while getFuture runs the resolver is not
     * reset to null; while it stays null, passing results are dropped.
     */
    var completer: CallbackToFutureAdapter.Completer<Any?>? = null
    val future: ListenableFuture<Any?> = CallbackToFutureAdapter.getFuture(CameraChannelHandler(1, this))

    fun onCaptureResult(result: TotalCaptureResult)
    {
        if (check.test(result))
        {
            completer?.set(result)
        }
    }
}
