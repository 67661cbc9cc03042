/*
 * Flutter host activity: on engine setup it fetches the CameraManager and hands CHANNEL method
 * calls to CameraChannelHandler(0, this). Its fields are shared with the capture code:
 * ShutterCaptureCallback posts to backgroundHandler, quits backgroundThread when done, and reads
 * currentTemperature and currentTint for its white-balance gains.
 */
package com.example.camera_app

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.HandlerThread
import app.camera.CameraChannelHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity()
{
    var cameraManager: CameraManager? = null
    var backgroundThread: HandlerThread? = null
    var backgroundHandler: Handler? = null
    // neutral daylight
    var currentTemperature = 5500.0
    var currentTint = 0.0

    override fun configureFlutterEngine(flutterEngine: FlutterEngine)
    {
        super.configureFlutterEngine(flutterEngine)
        cameraManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL).setMethodCallHandler(CameraChannelHandler(0, this))
    }

    fun applyWhiteBalance(temperature: Double, tint: Double): Boolean
    {
        // Returns false until configureFlutterEngine has set cameraManager, or when no camera
        // exists.
        val cm = cameraManager ?: return false
        val ids = cm.cameraIdList
        // Picks the first back-facing camera, else the first id: front "0" and back "1" gives "1".
        val cameraId = ids.firstOrNull {
            cm.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
        } ?: ids.firstOrNull() ?: return false
        return acceptsManualWhiteBalance(cm.getCameraCharacteristics(cameraId))
    }

    companion object
    {
        const val CHANNEL = "com.example.camera_app/camera"

        // ShutterCaptureCallback reads keys r, g and b from the result.
        fun calculateRgbGains(temperature: Double, tint: Double): Map<String, Double> =
            CameraChannelHandler.convertTemperatureToRGBGains(temperature, tint)

        // Returns true only if AWB mode OFF is listed; a missing key gives null, and null == true
        // is false.
        fun acceptsManualWhiteBalance(characteristics: CameraCharacteristics): Boolean =
            characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES)
                ?.contains(CameraCharacteristics.CONTROL_AWB_MODE_OFF) == true
    }
}
