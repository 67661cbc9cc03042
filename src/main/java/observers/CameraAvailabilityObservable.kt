/*
 * Tracks the camera ids that the CameraManager reports available, in arrival order; CameraFactory
 * registers it on its executor, and TaskRunnable kind 25 hands out a copy of the set.
 */
package observers

import android.hardware.camera2.CameraManager
import androidx.concurrent.futures.CallbackToFutureAdapter
import app.camera.CameraChannelHandler
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor

class CameraAvailabilityObservable(val executor: Executor) : CameraManager.AvailabilityCallback()
{
    val availableCameraIds = LinkedHashSet<String>()

    override fun onCameraAvailable(cameraId: String)
    {
        availableCameraIds.add(cameraId)
    }

    override fun onCameraUnavailable(cameraId: String)
    {
        availableCameraIds.remove(cameraId)
    }

    fun fetchData(): ListenableFuture<Any?> = CallbackToFutureAdapter.getFuture(CameraChannelHandler(2, this))
}
