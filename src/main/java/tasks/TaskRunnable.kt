/*
 * Runs one fixed action chosen by kind: 24 removes arg from a CameraControl's capture listeners,
 * 25 completes arg with a copy of target's available ids, and 28 completes arg with null; any
 * other kind does nothing.
 */
package tasks

import androidx.concurrent.futures.CallbackToFutureAdapter
import app.camera.CaptureResultListener
import core.CameraControl
import observers.CameraAvailabilityObservable

class TaskRunnable(val kind: Int, private val target: Any, private val arg: Any) : Runnable
{
    @Suppress("UNCHECKED_CAST")
    override fun run()
    {
        when (kind)
        {
            24 -> (target as CameraControl).removeCaptureResultListener(arg as CaptureResultListener)
            25 -> (arg as CallbackToFutureAdapter.Completer<Any?>)
                .set((target as CameraAvailabilityObservable).availableCameraIds.toSet())
            28 -> (arg as CallbackToFutureAdapter.Completer<Any?>).set(null)
        }
    }
}
