/*
 * Fans each completed capture out to every registered CaptureResultListener, running the loop on
 * executor instead of the camera's callback thread; with a direct executor the loop runs at once.
 */
package core

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import app.camera.CaptureResultListener
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executor

class CameraControl(val executor: Executor) : CameraCaptureSession.CaptureCallback()
{
    /**
     * Copy-on-write lets a listener remove itself mid-loop, because iteration walks a snapshot;
     * adding the same listener twice keeps one entry.
     */
    val captureResultListeners = CopyOnWriteArraySet<CaptureResultListener>()

    fun addCaptureResultListener(listener: CaptureResultListener)
    {
        captureResultListeners.add(listener)
    }

    fun removeCaptureResultListener(listener: CaptureResultListener)
    {
        captureResultListeners.remove(listener)
    }

    override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult)
    {
        executor.execute {
            for (listener in captureResultListeners)
            {
                listener.onCaptureResult(result)
            }
        }
    }
}
