/*
 * Implements several callback roles in one class. The kind value chooses the role, and target is
 * cast to whatever object that role needs. As a future resolver, it either stores the completer on
 * its target, passes it to a task, or shuts down the camera runtime and completes the future once
 * the registry has finished releasing its cameras. As an AsyncFunction, it turns a convergence
 * flag into a capture-result wait that has a timeout. As an image listener, it feeds a ring buffer
 * or an image counter. As a Flutter method handler, it serves shutter-speed capture and
 * white-balance calls against MainActivity.
 */
package app.camera

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.HandlerThread
import androidx.camera.core.impl.ImageReaderProxy
import androidx.camera.core.impl.utils.futures.AsyncFunction
import androidx.concurrent.futures.CallbackToFutureAdapter
import callbacks.DeinitResolver
import callbacks.ReleaseListener
import capture.CameraOpenCallback
import capture.ShutterCaptureCallback
import checks.ResultCheck
import com.example.camera_app.MainActivity
import com.google.common.util.concurrent.ListenableFuture
import core.CameraLog
import core.CameraRuntime
import core.ImageCounter
import executors.CameraExecutors
import futures.ImmediateFuture
import futures.TimeoutResolver
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.Result
import observers.CameraAvailabilityObservable
import tasks.TaskRunnable
import java.util.concurrent.TimeUnit

// kind 값에 따라 target 객체의 종류와 동작이 정해짐
class CameraChannelHandler(val kind:Int,val target:Any)
    :
    AsyncFunction<Any?, Any?>
    ,CallbackToFutureAdapter.Resolver<Any?>
    , ImageReaderProxy.OnImageAvailableListener
    ,MethodChannel.MethodCallHandler
{

override
// CallbackToFutureAdapter calls this hook once for each future, and the returned string becomes
// that future's tag. Kinds 1 and 4 only store the completer on their target, so completing the
// future is left to that object. Any kind not matched here, including 3, takes the shutdown path
// and casts target to CameraRuntime.
fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any?
{
    when(kind){
        1 -> {
            (target as CaptureResultListener).completer = completer
            return "waitFor3AResult"
        }
        2 -> {
            val observable = target as CameraAvailabilityObservable
            observable.executor.execute(TaskRunnable(25, observable, completer))
            return "FetchData for CameraAvailability"
        }
        4 -> {
            val listener = target as RequestCompleteListener
            listener.completer = completer
            return "RequestCompleteListener[$listener]"
        }
        else -> {
            val cameraX = target as CameraRuntime
            // The camera factory is shut down before the registry lock is taken, so cameras are
            // released only after it.
            cameraX.cameraFactory.shutdown()
            val registry = cameraX.cameraRegistry
            // 등록된 카메라를 모두 해제하고 해제 완료 future를 얻음
            val deinitFuture: ListenableFuture<*> = synchronized(registry.camerasLock) {
                if (registry.cameras.isEmpty()) {
                    registry.deinitFuture ?: ImmediateFuture.NULL_FUTURE
                } else {
                    var future = registry.deinitFuture
                    if (future == null) {
                        // The deinit future is created only once and then stored, so every
                        // shutdown that finds cameras waits on the same future.
                        future = CallbackToFutureAdapter.getFuture(DeinitResolver(1, registry))
                        registry.deinitFuture = future
                    }
                    // Cameras are added to releasingCameras before any release listener is
                    // attached, so a listener that runs at once already finds its camera there.
                    registry.releasingCameras.addAll(registry.cameras.values)
                    for (camera in registry.cameras.values) {
                        camera.release().addListener(ReleaseListener(9, registry, camera), CameraExecutors.directExecutor())
                    }
                    // The map is cleared only after the loop, because the loop iterates over its
                    // values.
                    registry.cameras.clear()
                    future
                }
            }
            // The completer is handed to a task that runs on the runtime's executor only after the
            // deinit future finishes. For an empty registry, this can happen at once.
            deinitFuture.addListener(TaskRunnable(28, cameraX, completer), cameraX.executor)
            return "CameraX shutdownInternal"
        }
    }
}

override
fun apply(input: Any?): ListenableFuture<Any?>
{
    // Only true starts a wait; false or null returns NULL_FUTURE, which is already complete.
    val converged = input as Boolean?
    val task = target as ConvergeTask
    if (converged == true) {
        // The conversion truncates, so 1_500_000_000 ns gives 1500 ms, and anything under
        // 1_000_000 ns gives 0 ms.
        val timeoutMillis = TimeUnit.NANOSECONDS.toMillis(task.timeoutNanos)
        val listener = CaptureResultListener(ResultCheck(7))
        val cameraControl = task.cameraControl
        cameraControl.addCaptureResultListener(listener)
        // 결과를 받으면 리스너를 제거
        val removeListener = TaskRunnable(24, cameraControl, listener)
        val future = listener.future
        // A ListenableFuture listener runs on any completion, so the result listener is removed
        // from cameraControl whether the wait succeeds, fails or is cancelled.
        future.addListener(removeListener, cameraControl.executor)
        // The listener's future is wrapped together with the scheduler and the timeout in
        // milliseconds, so the returned future does not depend on a capture result arriving.
        return CallbackToFutureAdapter.getFuture(TimeoutResolver(future, task.scheduler, timeoutMillis, 1))
    }
    return ImmediateFuture.NULL_FUTURE
}

override
fun onImageAvailable(imageReader: ImageReaderProxy)
{
    // Kind 3 feeds the ZSL ring buffer; every other kind counts images.
    when(kind){
        3 -> {
            val zslController = target as ZslController
            try
            {
                // acquireLatestImage returns null when no new image is ready, and then nothing is
                // enqueued.
                imageReader.acquireLatestImage().let{
                    if (it != null)
                    {
                        zslController.imageRingBuffer.enqueue(it)
                    }
                }
            }
            catch (e: IllegalStateException)
            {
                // The failure is logged and dropped, so the callback does not throw back into the
                // reader.
                CameraLog.warn("ZslControlImpl", "Failed to acquire latest image IllegalStateException = ${e.message}")
            }
        }
        else -> {
            val counter = target as ImageCounter
            // The count is raised under the counter's lock, so concurrent callbacks do not lose
            // increments; dispatch happens outside the lock.
            synchronized(counter.lock){
                counter.imageCount++
            }
            counter.dispatchImage(imageReader)
        }
    }
}

    override
fun onMethodCall(call: MethodCall, result: Result)
{
        // A call with a null method name is answered with notImplemented through the elvis return.
        when (call.method ?: return result.notImplemented()) {
            "captureWithShutterSpeed" -> {
                val activity = target as MainActivity
                val seconds = call.argument<Double>("seconds")
                val outputPath = call.argument<String>("outputPath")

                if (seconds != null && outputPath != null) {
                    val callback = CameraOpenCallback(result)

                    // A new HandlerThread is started on every call and stored on the activity, and
                    // every failure path below quits it.
                    activity.backgroundThread = HandlerThread("CameraBackground").apply {
                        start()
                    }
                    // The looper is non-null here only because start() ran just above.
                    activity.backgroundHandler = Handler(activity.backgroundThread?.looper!!)

                    try {
                        val cm = activity.cameraManager ?: run {
                            activity.backgroundThread?.quitSafely()
                            callback.reply(false, "CameraManager를 초기화할 수 없습니다")
                            // This return leaves onMethodCall. The reply has already gone through
                            // callback, so result is not answered twice.
                            return
                        }

                        // 사용 가능한 카메라 ID 가져오기
                        val cameraIds = cm.cameraIdList
                        if (cameraIds.isEmpty())
                        {
                            activity.backgroundThread?.quitSafely()
                            callback.reply(false, "사용 가능한 카메라가 없습니다")
                            return
                        }

                        // 후면 카메라 우선 선택, 없으면 첫 번째 카메라 사용
                        var selectedCameraId: String? = null
                        // The first back-facing camera wins. For example, with ids "0" back and
                        // "1" front, "0" is chosen; with only front cameras, the fallback below
                        // takes the first id.
                        for (cameraId in cm.cameraIdList)
                        {
                            val characteristics = cm.getCameraCharacteristics(cameraId)
                            val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
                            if (facing == CameraCharacteristics.LENS_FACING_BACK)
                            {
                                selectedCameraId = cameraId
                                break
                            }
                        }
                        if (selectedCameraId == null)
                        {
                            selectedCameraId = cm.cameraIdList[0]
                        }

                        // 노출 시간 범위 확인 후 범위 안으로 보정
                        val characteristics = cm.getCameraCharacteristics(selectedCameraId!!)
                        // Without a reported exposure range there is nothing to clamp against, so
                        // the call is answered with false.
                        val exposureRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE) ?: run {
                            activity.backgroundThread?.quitSafely()
                            callback.reply(false, "노출 시간 범위를 확인할 수 없습니다")
                            return
                        }

                        // seconds 0.5 gives 500_000_000.0 ns. toLong then drops any fraction, and
                        // coerceIn pulls the value to the nearer bound if it falls outside the
                        // sensor range.
                        val exposureTimeNs = 1000000000*seconds
                        val clampedExposureTime = exposureTimeNs.toLong().coerceIn(exposureRange.lower, exposureRange.upper)

                        println("셔터속도 촬영 시작: ${seconds}초 (${clampedExposureTime}ns)")

                        // From here on the reply is left to the callback; this method returns
                        // without answering result itself.
                        cm.openCamera(selectedCameraId, ShutterCaptureCallback(selectedCameraId, activity, characteristics, clampedExposureTime, callback, outputPath, seconds), activity.backgroundHandler)

                    } catch (e: CameraAccessException)
                    {
                        // Camera access errors are matched before the general handler. Both
                        // handlers quit the background thread and reply false through the callback
                        // with the exception message.
                        e.printStackTrace()
                        activity.backgroundThread?.quitSafely()
                        callback.reply(false, "카메라 접근 실패: ${e.message}")
                        return
                    } catch (e: Exception)
                    {
                        e.printStackTrace()
                        activity.backgroundThread?.quitSafely()
                        callback.reply(false, "셔터속도 촬영 실패: ${e.message}")
                        return
                    }
                } else {
                    // A call missing either argument never creates a background thread.
                    result.error("INVALID_ARGS", "seconds와 outputPath가 필요합니다", null)
                }
            }

            "applyWhiteBalanceToFlutterCamera" -> {
                val activity = target as MainActivity
                val temperature = call.argument<Double>("temperature")
                val tint = call.argument<Double>("tint")

                if (temperature != null && tint != null)
                {
                    // The gains are computed only for the log lines here; success is true unless
                    // storing or computing them throws.
                    val success = try
                    {
                        activity.currentTemperature = temperature
                        activity.currentTint = tint
                        val gains = MainActivity.calculateRgbGains(temperature, tint)
                        println("Flutter Camera 화이트 밸런스 설정: Temperature=${temperature}, Tint=${tint}")
                        println("RGB Gains: R=${gains["r"]}, G=${gains["g"]}, B=${gains["b"]}")
                        true
                    } catch (e: Exception)
                    {
                        e.printStackTrace()
                        false
                    }
                    result.success(success)
                } else
                {
                    result.error("INVALID_ARGS", "temperature와 tint가 필요합니다", null)
                }
            }

            "setWhiteBalance" -> {
                val activity = target as MainActivity
                val temperature = call.argument<Double>("temperature")
                val tint = call.argument<Double>("tint")

                if (temperature != null && tint != null)
                {
                    val success = try
                    {
                        // The values are stored before applyWhiteBalance runs, so
                        // getCurrentWhiteBalance reports them even if that call throws.
                        activity.currentTemperature = temperature
                        activity.currentTint = tint
                        activity.applyWhiteBalance(temperature, tint)
                    } catch (e: Exception)
                    {
                        e.printStackTrace()
                        false
                    }
                    // The reply is whatever applyWhiteBalance returned, or false after an
                    // exception.
                    result.success(success)
                } else
                {
                    result.error("INVALID_ARGS", "temperature와 tint가 필요합니다", null)
                }
            }

            "unlockWhiteBalance" -> {
                // This replies true and changes nothing.
                result.success(true)
            }

            "getCurrentWhiteBalance" -> {
                val activity = target as MainActivity
                // These are the last values stored by either white-balance call.
                result.success(
                    mapOf(
                        "temperature" to activity.currentTemperature,
                        "tint" to activity.currentTint
                    )
                )
            }

            "isWhiteBalanceSupported" -> {
                val activity = target as MainActivity
                result.success(
                    try
                    {
                        // Only the first camera id is checked, and an empty id list throws here
                        // and is answered as false.
                        val cm = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
                        val cameraId = cm.cameraIdList[0]
                        val characteristics = cm.getCameraCharacteristics(cameraId)
                        val awbModes = characteristics.get(
                            CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES
                        )
                        // A null mode array or an empty one both mean unsupported.
                        awbModes?.isNotEmpty() == true
                    } catch (e: Exception)
                    {
                        e.printStackTrace()
                        false
                    }
                )
            }

            "temperatureToRGBGains" -> {
                val temperature = call.argument<Double>("temperature")
                val tint = call.argument<Double>("tint")

                if (temperature != null && tint != null)
                {
                    // The gains are computed here without touching the activity or any camera.
                    val rgbGains = convertTemperatureToRGBGains(temperature, tint)
                    result.success(rgbGains)
                } else
                {
                    result.error("INVALID_ARGS", "temperature와 tint가 필요합니다", null)
                }
            }

            "setShutterSpeed" -> {
                    val activity = target as MainActivity
                    val seconds = call.argument<Double>("seconds")

                    if (seconds != null) {
                        try {
                            // A null cameraManager is answered with false rather than an error.
                            val cm = activity.cameraManager
                            if (cm != null) {
                                // 사용 가능한 카메라 ID 가져오기
                                val cameraIds = cm.cameraIdList
                                if (cameraIds.isEmpty()) {
                                    println("사용 가능한 카메라가 없습니다")
                                    result.success(false)
                                    return
                                }

                                // This takes the first id, without the back-facing search that
                                // captureWithShutterSpeed does.
                                val cameraId = cm.cameraIdList[0]
                                val characteristics = cm.getCameraCharacteristics(cameraId)

                                // 카메라가 노출 시간 범위를 제공하는지 확인
                                val exposureRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE)

                                if (exposureRange != null) {
                                    // The clamped value is only printed; the reply is true
                                    // whenever the camera reports an exposure range.
                                    val exposureTimeNs = (seconds * 1000000000).toLong()
                                    val clampedExposureTime =
                                        exposureTimeNs.coerceIn(exposureRange.lower, exposureRange.upper)

                                    println("셔터속도 설정: ${seconds}초 (${exposureTimeNs}ns)")
                                    println("지원 범위: ${exposureRange.lower}ns ~ ${exposureRange.upper}ns")
                                    println("적용값: ${clampedExposureTime}ns")

                                    println("셔터속도 설정 완료 (촬영 시 적용됨)")
                                    result.success(true)
                                } else {
                                    println("노출 시간 범위를 확인할 수 없습니다")
                                    result.success(false)
                                }
                            } else {
                                result.success(false)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            result.success(false)
                        }
                    } else {
                        result.error("INVALID_ARGS", "seconds가 필요합니다", null)
                    }
            }
            "lockWhiteBalance" -> {
                // This replies true and changes nothing.
                result.success(true)
            }
            "setAutoWhiteBalance" -> {
                // This replies true and changes nothing.
                result.success(true)
            }

            else -> result.notImplemented()
        }
    }

    // The converter lives here so it can be called without a handler instance.
    companion object
    {
    // 색온도와 틴트를 G 채널 기준의 RGB 게인으로 변환
    fun convertTemperatureToRGBGains(temperature: Double, tint: Double): Map<String, Double>
    {
        // t is the temperature in hundreds of kelvin. For 6500, t = 65, so red = 255, green =
        // ln(65)·99.47 − 161.12 ≈ 254.11, and blue = ln(55)·138.52 − 305.04 ≈ 250.04.
        val t = temperature / 100.0
        val red = if (t <= 66.0) 255.0 else Math.pow(t - 60.0, -0.1332047592) * 329.698727446
        val green = if (t <= 66.0) Math.log(t) * 99.4708025861 - 161.1195681661
            else 288.1221695283 * Math.pow(t - 60.0, -0.0755148492)
        val blue = if (t >= 66.0) 255.0
            else if (t <= 19.0) 0.0 else Math.log(t - 10.0) * 138.5177312231 - 305.0447927307

        // Each channel is clamped to 0–255 and scaled to 0–1; 6500 gives r = 1.0, g ≈ 0.9965 and b
        // ≈ 0.9806.
        var r = red.coerceIn(0.0, 255.0) / 255.0
        var g = green.coerceIn(0.0, 255.0) / 255.0
        var b = blue.coerceIn(0.0, 255.0) / 255.0

        // tint is scaled by 150. At tint 150 the ratio is 1, so green is multiplied by 0.8 and red
        // and blue by 1.3.
        val tintRatio = tint / 150.0
        val boost = tintRatio * 0.3 + 1.0
        if (tint > 0.0)
        {
            g *= 1.0 - tintRatio * 0.2
            r *= boost
            b *= boost
        } else if (tint < 0.0)
        {
            // abs(tint)/150 equals −tintRatio. At tint −150 green is multiplied by 1.3, and red
            // and blue by a factor of 0.8.
            g *= Math.abs(tint) / 150.0 * 0.3 + 1.0
            val factor = tintRatio * 0.2 + 1.0
            r *= factor
            b *= factor
        }

        // Red and blue are divided by green, so the green gain is always 1.0. With 6500 and tint 0
        // this gives red ≈ 1.0035 and blue ≈ 0.984, and every gain is clamped to 0.1–4.0.
        val inverseGreen = 1.0 / g
        val redGain = (r * inverseGreen).coerceIn(0.1, 4.0)
        val greenGain = 1.0.coerceIn(0.1, 4.0)
        val blueGain = (b * inverseGreen).coerceIn(0.1, 4.0)
        return mapOf(
            "r" to redGain,
            "g" to greenGain,
            "b" to blueGain
        )
    }
    }
}
