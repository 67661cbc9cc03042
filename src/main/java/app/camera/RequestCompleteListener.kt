/*
 * Turns one capture request's outcome into a future: completion sets it to the TotalCaptureResult,
 * and failure fails it with an IllegalStateException naming the failure reason.
 */
package app.camera

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.common.util.concurrent.ListenableFuture

class RequestCompleteListener : CameraCaptureSession.CaptureCallback()
{
    /**
     * Initialized before future, so a completer stored while getFuture runs the resolver is kept;
     * while it stays null, both callbacks do nothing.
     */
    var completer: CallbackToFutureAdapter.Completer<Any?>? = null
    val future: ListenableFuture<Any?> = CallbackToFutureAdapter.getFuture(CameraChannelHandler(4, this))

    override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult)
    {
        completer?.set(result)
    }

    override fun onCaptureFailed(session: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure)
    {
        completer?.setException(IllegalStateException("캡처 실패 (reason=${failure.reason})"))
    }
}
