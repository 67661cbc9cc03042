/*
 * Bundles a nanosecond timeout, the CameraControl whose results are awaited, and a scheduler.
 */
package app.camera

import core.CameraControl
import java.util.concurrent.ScheduledExecutorService

class ConvergeTask(val timeoutNanos: Long, val cameraControl: CameraControl, val scheduler: ScheduledExecutorService)
