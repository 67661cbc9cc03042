/*
 * Builds the camera runtime: the factory registers availability tracking and opens every listed
 * camera, and the registry keeps the cameras by id in list order, all on the context's main
 * executor. The registry's lock, releasing set and deinit fields are shared with DeinitResolver
 * and ReleaseListener, which complete the deinit future once no camera is left releasing.
 */
package core

import android.content.Context
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import androidx.concurrent.futures.CallbackToFutureAdapter
import app.camera.CameraChannelHandler
import com.google.common.util.concurrent.ListenableFuture
import observers.CameraAvailabilityObservable
import java.util.concurrent.Executor

class CameraRuntime(context: Context)
{
    /**
     * The main executor posts to the main looper, so callbacks wait until that looper runs.
     */
    val executor: Executor = context.mainExecutor
    val cameraFactory = CameraFactory(context.getSystemService(Context.CAMERA_SERVICE) as CameraManager, executor)
    val cameraRegistry = CameraRegistry()

    init
    {
        for (camera in cameraFactory.createCameras())
        {
            cameraRegistry.cameras[camera.cameraId] = camera
        }
    }

    fun shutdown(): ListenableFuture<Any?> = CallbackToFutureAdapter.getFuture(CameraChannelHandler(0, this))
}

class CameraRegistry
{
    val camerasLock = Any()
    val cameras = LinkedHashMap<String, RuntimeCamera>()
    val releasingCameras = HashSet<RuntimeCamera>()
    var deinitFuture: ListenableFuture<Any?>? = null
    var deinitCompleter: CallbackToFutureAdapter.Completer<Any?>? = null
}

class CameraFactory(private val cameraManager: CameraManager, private val executor: Executor)
{
    val availabilityObservable = CameraAvailabilityObservable(executor)
    /**
     * Once this is set, createCameras returns an empty list.
     */
    private var shutDown = false

    init
    {
        cameraManager.registerAvailabilityCallback(executor, availabilityObservable)
    }

    fun createCameras(): List<RuntimeCamera> =
        if (shutDown) emptyList() else cameraManager.cameraIdList.map { RuntimeCamera(it, cameraManager, executor) }

    fun shutdown()
    {
        shutDown = true
        cameraManager.unregisterAvailabilityCallback(availabilityObservable)
    }
}

class RuntimeCamera(val cameraId: String, cameraManager: CameraManager, private val executor: Executor)
    : CameraDevice.StateCallback()
{
    private var device: CameraDevice? = null
    private var releasing = false
    private var closedCompleter: CallbackToFutureAdapter.Completer<Any?>? = null
    /**
     * getFuture runs this lambda at once, and closedCompleter, declared first, keeps the value it
     * receives here.
     */
    private val closedFuture: ListenableFuture<Any?> = CallbackToFutureAdapter.getFuture {
        closedCompleter = it
        "Camera@$cameraId closed"
    }

    init
    {
        cameraManager.openCamera(cameraId, executor, this)
    }

    /**
     * Runs on executor, the thread of the device callbacks; if the device is not open yet,
     * onOpened closes it when it arrives. Every call returns the same future.
     */
    fun release(): ListenableFuture<Any?>
    {
        executor.execute {
            releasing = true
            device?.close()
        }
        return closedFuture
    }

    override fun onOpened(camera: CameraDevice)
    {
        device = camera
        if (releasing)
        {
            camera.close()
        }
    }

    /**
     * Any close, including one after a disconnect or an error, completes the future.
     */
    override fun onClosed(camera: CameraDevice)
    {
        closedCompleter?.set(null)
    }

    override fun onDisconnected(camera: CameraDevice) = camera.close()

    override fun onError(camera: CameraDevice, error: Int) = camera.close()
}
