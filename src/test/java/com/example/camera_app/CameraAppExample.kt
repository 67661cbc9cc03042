/*
 * Runs the whole plugin under Robolectric with no device or Dart side: it fakes cameras in the
 * shadow CameraManager, starts MainActivity and drives its method channel directly, collecting
 * replies with Reply. The helpers here are shared with CameraChannelTest.
 */
package com.example.camera_app

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.Range
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

// The start: plays the camera device (front "0", back "1") and the Dart side, sending each call of
// -Dcalls="method key=value ...; method ..." to MainActivity's channel and printing the reply.
@RunWith(RobolectricTestRunner::class)
class CameraAppExample
{
    @Test
    fun run()
    {
        // The front camera offers only auto white balance, so only the back camera allows manual
        // white balance.
        addCamera("0", CameraCharacteristics.LENS_FACING_FRONT, intArrayOf(CameraCharacteristics.CONTROL_AWB_MODE_AUTO))
        addCamera("1", CameraCharacteristics.LENS_FACING_BACK)
        val activity = startApp()
        for (line in System.getProperty("calls", "").split(";").filter { it.isNotBlank() })
        {
            val words = line.trim().split(Regex("\\s+"))
            // Every argument word must contain "="; values parse as Double when they can, and a
            // repeated key keeps its last value. "setWhiteBalance temperature=4000 tint=20" sends
            // {temperature=4000.0, tint=20.0}.
            val arguments = words.drop(1).map { it.split("=", limit = 2) }.associate { it[0] to (it[1].toDoubleOrNull() ?: it[1]) }
            println("${line.trim()} -> ${send(activity, words[0], arguments).await()}")
        }
    }
}

class Reply : MethodChannel.Result
{
    // Volatile makes a reply written on another thread visible to await's loop.
    @Volatile var text: String? = null

    override fun success(result: Any?)
    {
        text = "success $result"
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    {
        text = "error $errorCode $errorMessage"
    }

    override fun notImplemented()
    {
        text = "notImplemented"
    }

    fun await(millis: Long = 2000): String
    {
        val end = System.currentTimeMillis() + millis
        // Idles the main looper every 10 ms so that posted replies get delivered; the 2000 ms
        // default allows about 200 rounds.
        while (text == null && System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return text ?: "no reply"
    }
}

fun cameraManager() = RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE) as CameraManager

/**
 * The defaults give a camera that lists AWB mode OFF and exposure times from 100,000 ns to
 * 1,000,000,000 ns (0.1 ms to 1 s); a null range leaves that key unset.
 */
fun addCamera(id: String, facing: Int, awbModes: IntArray = intArrayOf(CameraCharacteristics.CONTROL_AWB_MODE_OFF),
    exposureRange: Range<Long>? = Range(100_000L, 1_000_000_000L))
{
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
    shadowOf(characteristics).set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, awbModes)
    exposureRange?.let { shadowOf(characteristics).set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, it) }
    shadowOf(cameraManager()).addCamera(id, characteristics)
}

/**
 * setup() takes the activity through creation to resumed.
 */
fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/**
 * Calls the channel's handler directly with a MethodCall, skipping message encoding, and returns
 * the Reply for the caller to await.
 */
fun send(activity: MainActivity, method: String, arguments: Map<String, Any> = mapOf()) = Reply().also {
    activity.flutterEngine!!.dartExecutor.binaryMessenger.handlers[MainActivity.CHANNEL]!!
        .onMethodCall(MethodCall(method, arguments), it)
}
