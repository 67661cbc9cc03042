/*
 * Robolectric tests of MainActivity's method channel: the white-balance calls, the checks each
 * call makes on the available cameras, the RGB gain formula, a shutter capture that ends on a
 * disconnect, and RequestCompleteListener's two outcomes.
 */
package com.example.camera_app

import android.hardware.camera2.CameraCharacteristics.*
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureResult
import app.camera.RequestCompleteListener
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.TotalCaptureResultBuilder
import java.util.concurrent.ExecutionException

@RunWith(RobolectricTestRunner::class)
class CameraChannelTest
{
    private val wb = mapOf("temperature" to 4000.0, "tint" to 20.0)

    @Test
    fun whiteBalanceFollowsTheBackCamera()
    {
        // Only the back camera allows manual white balance, and the calls must pick it.
        addCamera("0", LENS_FACING_FRONT, intArrayOf(CONTROL_AWB_MODE_AUTO))
        addCamera("1", LENS_FACING_BACK)
        val app = startApp()
        assertEquals("success true", send(app, "setWhiteBalance", wb).await())
        assertEquals("success true", send(app, "applyWhiteBalanceToFlutterCamera", mapOf("temperature" to 6000.0, "tint" to -5.0)).await())
        // getCurrentWhiteBalance reports the last values applied.
        assertEquals("success {temperature=6000.0, tint=-5.0}", send(app, "getCurrentWhiteBalance").await())
        // A call with no arguments gives an INVALID_ARGS error, not success false.
        assertEquals("error INVALID_ARGS temperature와 tint가 필요합니다", send(app, "setWhiteBalance").await())
        assertEquals("success ${MainActivity.calculateRgbGains(6500.0, 0.0)}", send(app, "temperatureToRGBGains",
            mapOf("temperature" to 6500.0, "tint" to 0.0)).await())
        assertEquals("success true", send(app, "isWhiteBalanceSupported").await())
        assertEquals("success true", send(app, "setShutterSpeed", mapOf("seconds" to 9.0)).await())
        for (method in listOf("lockWhiteBalance", "unlockWhiteBalance", "setAutoWhiteBalance"))
        {
            assertEquals("success true", send(app, method).await())
        }
        // An unknown method is answered with notImplemented.
        assertEquals("notImplemented", send(app, "focus").await())
    }

    @Test
    fun callsCheckTheCamera()
    {
        val app = startApp()
        val shot = mapOf("seconds" to 0.5, "outputPath" to "/tmp/shot.jpg")
        // Runs first with no camera, then with a camera lacking AWB modes and an exposure range;
        // every call must report false.
        for (camera in listOf(null, "0"))
        {
            camera?.let { addCamera(it, LENS_FACING_BACK, intArrayOf(), null) }
            assertEquals("success false", send(app, "setWhiteBalance", wb).await())
            assertEquals("success false", send(app, "isWhiteBalanceSupported").await())
            assertEquals("success false", send(app, "setShutterSpeed", mapOf("seconds" to 9.0)).await())
            // Capture states in its message why it could not start, instead of returning an error.
            assertEquals("success {success=false, message=" + (if (camera == null) "사용 가능한 카메라가 없습니다}"
                else "노출 시간 범위를 확인할 수 없습니다}"), send(app, "captureWithShutterSpeed", shot).await())
            // Even a capture that fails before opening a camera must quit the background thread.
            app.backgroundThread!!.join(1000)
            assertFalse(app.backgroundThread!!.isAlive)
        }
        // The setWhiteBalance calls that answered false still stored 4000 and 20.
        assertEquals("success {temperature=4000.0, tint=20.0}", send(app, "getCurrentWhiteBalance").await())
        // wb lacks seconds and outputPath, so the arguments are rejected.
        assertEquals("error INVALID_ARGS seconds와 outputPath가 필요합니다", send(app, "captureWithShutterSpeed", wb).await())
    }

    @Test
    fun rgbGainsFollowTemperatureAndTint()
    {
        val daylight = MainActivity.calculateRgbGains(6500.0, 0.0)
        // At 6500 K and tint 0 the gains are near 1: r ≈ 1.0035 and b ≈ 0.9840.
        assertEquals(1.0035, daylight.getValue("r"), 1e-4)
        assertEquals(0.9840, daylight.getValue("b"), 1e-4)
        // Tint 150 multiplies r by 1.3 / 0.8 = 1.625, giving about 1.6307.
        assertEquals(1.3 / 0.8 * 1.0035, MainActivity.calculateRgbGains(6500.0, 150.0).getValue("r"), 1e-3)
    }

    @Test
    fun shutterCaptureOpensTheBackCameraAndRepliesToADisconnect()
    {
        // The front camera lacks an exposure range, so the test expects capture to open the back
        // one.
        addCamera("0", LENS_FACING_FRONT, exposureRange = null)
        addCamera("1", LENS_FACING_BACK)
        val app = startApp()
        val reply = send(app, "captureWithShutterSpeed", mapOf("seconds" to 0.5, "outputPath" to "/tmp/shot.jpg"))
        // While the camera is open and the capture is pending, no reply comes within 500 ms.
        assertEquals("no reply", reply.await(500))
        // The disconnect reaches ShutterCaptureCallback.onDisconnected, whose finish replies,
        // closes everything and quits the thread.
        shadowOf(cameraManager()).triggerDisconnect()
        assertEquals("success {success=false, message=카메라 연결이 끊어졌습니다}", reply.await())
        app.backgroundThread!!.join(1000)
        assertFalse(app.backgroundThread!!.isAlive)
    }

    @Test
    fun requestCompleteListenerEndsWithTheCapture()
    {
        val done = RequestCompleteListener()
        val result = TotalCaptureResultBuilder.newBuilder().set(CaptureResult.SENSOR_EXPOSURE_TIME, 5L).build()
        done.onCaptureCompleted(mock(), mock(), result)
        assertSame(result, done.future.get())
        val failed = RequestCompleteListener()
        // REASON_ERROR, whose value is 0, is the failure reason.
        failed.onCaptureFailed(mock(), mock(), CaptureFailure(null, CaptureFailure.REASON_ERROR, false, 1, 1L, null))
        val error = runCatching { failed.future.get() }.exceptionOrNull()
        // get wraps the listener's IllegalStateException in an ExecutionException.
        assertEquals("캡처 실패 (reason=0)", (error as ExecutionException).cause!!.message)
    }
}
