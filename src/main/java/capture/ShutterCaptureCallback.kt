/*
 * Takes one photo at a fixed exposure time once its camera opens, writes the JPEG to outputPath
 * and answers the Dart caller. Control runs from onOpened to the configured session, then the
 * capture request, the image-available listener and save; the session, capture and image callbacks
 * run on activity.backgroundHandler. Any failure, disconnect or error goes to finish, the single
 * exit. finish replies through CameraOpenCallback, closes whatever has been opened so far and
 * quits the activity's background thread, so one instance serves one shot.
 */
package capture

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.RggbChannelVector
import android.media.ImageReader
import android.util.Size
import app.camera.RequestCompleteListener
import com.example.camera_app.MainActivity
import executors.CameraExecutors
import java.io.File

class ShutterCaptureCallback(
    private val cameraId: String,
    private val activity: MainActivity,
    private val characteristics: CameraCharacteristics,
    private val exposureTimeNs: Long,
    private val callback: CameraOpenCallback,
    private val outputPath: String,
    private val seconds: Double
) : CameraDevice.StateCallback()
{
    private var device: CameraDevice? = null
    private var reader: ImageReader? = null
    private var session: CameraCaptureSession? = null

    override fun onOpened(camera: CameraDevice)
    {
        device = camera
        try
        {
            // Takes the JPEG size with the most pixels, e.g. 4000x3000 (12,000,000) over 1920x1080
            // (2,073,600); with no configuration map or no JPEG sizes it uses 640x480.
            val size = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                ?.getOutputSizes(ImageFormat.JPEG)?.maxByOrNull { it.width * it.height } ?: Size(640, 480)
            val jpegReader = ImageReader.newInstance(size.width, size.height, ImageFormat.JPEG, 1)
            reader = jpegReader
            // The photo's arrival, not the capture callback, leads to the file write and the
            // success reply.
            jpegReader.setOnImageAvailableListener({ save(it) }, activity.backgroundHandler)
            camera.createCaptureSession(listOf(jpegReader.surface), object : CameraCaptureSession.StateCallback()
            {
                override fun onConfigured(configured: CameraCaptureSession)
                {
                    session = configured
                    capture(camera, configured, jpegReader)
                }

                override fun onConfigureFailed(configured: CameraCaptureSession)
                {
                    finish(false, "캡처 세션 구성 실패")
                }
            }, activity.backgroundHandler)
        } catch (e: Exception)
        {
            finish(false, "캡처 세션 생성 실패: ${e.message}")
        }
    }

    private fun capture(camera: CameraDevice, configured: CameraCaptureSession, jpegReader: ImageReader)
    {
        try
        {
            // Auto-exposure must be off, or the camera ignores SENSOR_EXPOSURE_TIME.
            val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).apply {
                addTarget(jpegReader.surface)
                set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF)
                set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposureTimeNs)
                // Manual white balance is applied only when the camera lists AWB mode OFF; the g
                // gain fills both green channels of the RGGB vector.
                if (MainActivity.acceptsManualWhiteBalance(characteristics))
                {
                    val gains = MainActivity.calculateRgbGains(activity.currentTemperature, activity.currentTint)
                        .mapValues { it.value.toFloat() }
                    set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_OFF)
                    set(CaptureRequest.COLOR_CORRECTION_MODE, CaptureRequest.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX)
                    set(CaptureRequest.COLOR_CORRECTION_GAINS,
                        RggbChannelVector(gains.getValue("r"), gains.getValue("g"), gains.getValue("g"), gains.getValue("b")))
                }
            }.build()
            // Its future only reports failure here; success is reported by save once the JPEG
            // arrives.
            val listener = RequestCompleteListener()
            listener.future.addListener({
                try
                {
                    // get wraps the failure in an ExecutionException, hence the cause's message in
                    // the reply.
                    listener.future.get()
                } catch (e: Exception)
                {
                    finish(false, "셔터속도 촬영 실패: ${e.cause?.message}")
                }
            }, CameraExecutors.directExecutor())
            configured.capture(request, listener, activity.backgroundHandler)
            println("셔터속도 촬영 요청: 카메라 ${cameraId}, ${seconds}초 (${exposureTimeNs}ns)")
        } catch (e: Exception)
        {
            finish(false, "셔터속도 촬영 실패: ${e.message}")
        }
    }

    private fun save(imageReader: ImageReader)
    {
        // With no image ready, it returns without replying.
        val image = imageReader.acquireLatestImage() ?: return
        try
        {
            image.use {
                // A JPEG image has one plane holding the whole compressed file; use closes the
                // image even if writing throws.
                val buffer = it.planes[0].buffer
                File(outputPath).writeBytes(ByteArray(buffer.remaining()).also { bytes -> buffer.get(bytes) })
            }
            finish(true, outputPath)
        } catch (e: Exception)
        {
            finish(false, "사진 저장 실패: ${e.message}")
        }
    }

    override fun onDisconnected(camera: CameraDevice)
    {
        // Kept so that finish closes the device even if onOpened never ran.
        device = camera
        finish(false, "카메라 연결이 끊어졌습니다")
    }

    override fun onError(camera: CameraDevice, error: Int)
    {
        device = camera
        finish(false, "카메라 오류: $error")
    }

    /**
     * Later calls send nothing, since CameraOpenCallback keeps only the first reply.
     */
    private fun finish(success: Boolean, message: String)
    {
        callback.reply(success, message)
        session?.close()
        reader?.close()
        device?.close()
        // quitSafely lets queued messages finish before the thread ends; the tests expect the
        // thread to be dead after the reply.
        activity.backgroundThread?.quitSafely()
    }
}
