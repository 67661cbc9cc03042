/*
 * Robolectric tests of the camera runtime and its helpers: shutdown waiting on every camera,
 * availability tracking, a timed wait for settled 3A results, the ZSL buffer and image counting.
 * Most steps go through CameraChannelHandler and then check the shown classes.
 */
package app.camera

import android.hardware.camera2.CameraCharacteristics.*
import android.hardware.camera2.CaptureResult
import android.os.Looper
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.ImageReaderProxy
import com.example.camera_app.*
import core.*
import executors.CameraExecutors
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.TotalCaptureResultBuilder
import java.util.concurrent.*

@RunWith(RobolectricTestRunner::class)
class CameraRuntimeTest
{
    // Runs queued main-looper work; CameraRuntime's callbacks run on the main executor, so no
    // camera opens or closes until this is called.
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun shutdownWaitsForEveryCameraToClose()
    {
        addCamera("0", LENS_FACING_FRONT)
        addCamera("1", LENS_FACING_BACK)
        val runtime = CameraRuntime(RuntimeEnvironment.getApplication())
        idle()
        assertEquals(setOf("0", "1"), runtime.cameraRegistry.cameras.keys)
        // Two shutdowns before the looper runs: neither may finish until the cameras have closed.
        val first = runtime.shutdown()
        val second = runtime.shutdown()
        assertFalse(first.isDone || second.isDone)
        idle()
        assertNull(first.get(1, TimeUnit.SECONDS))
        assertNull(second.get(1, TimeUnit.SECONDS))
        // Afterwards the registry is empty, its deinit future is cleared, and the factory makes no
        // more cameras.
        assertTrue(runtime.cameraRegistry.cameras.isEmpty() && runtime.cameraRegistry.releasingCameras.isEmpty())
        assertNull(runtime.cameraRegistry.deinitFuture)
        assertTrue(runtime.cameraFactory.createCameras().isEmpty())
    }

    @Test
    fun availabilityFollowsTheCameraManager()
    {
        val observable = CameraRuntime(RuntimeEnvironment.getApplication()).cameraFactory.availabilityObservable
        // The camera is added after the runtime exists, so only the availability callback can
        // report it.
        addCamera("2", LENS_FACING_BACK)
        val added = observable.fetchData()
        idle()
        assertEquals(setOf("2"), added.get())
        // Removal must take the id back out of the set.
        shadowOf(cameraManager()).removeCamera("2")
        val removed = observable.fetchData()
        idle()
        assertEquals(setOf<String>(), removed.get())
    }

    // AF and AWB are fixed at settled states, so aeState alone decides ResultCheck.
    private fun result(aeState: Int) = TotalCaptureResultBuilder.newBuilder()
        .set(CaptureResult.CONTROL_AE_STATE, aeState)
        .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
        .set(CaptureResult.CONTROL_AWB_STATE, CaptureResult.CONTROL_AWB_STATE_CONVERGED).build()

    private fun waitFor3A(timeoutMillis: Long): Pair<CameraControl, CameraChannelHandler>
    {
        // A direct executor makes onCaptureCompleted reach the listeners before it returns.
        val control = CameraControl(CameraExecutors.directExecutor())
        // 5000 ms becomes 5,000,000,000 ns.
        val task = ConvergeTask(TimeUnit.MILLISECONDS.toNanos(timeoutMillis), control, Executors.newSingleThreadScheduledExecutor())
        return control to CameraChannelHandler(0, task)
    }

    @Test
    fun convergedResultEndsTheWait()
    {
        val (control, handler) = waitFor3A(5000)
        val wait = handler.apply(true)
        // SEARCHING fails the check, so the wait stays open.
        control.onCaptureCompleted(mock(), mock(), result(CaptureResult.CONTROL_AE_STATE_SEARCHING))
        assertFalse(wait.isDone)
        val converged = result(CaptureResult.CONTROL_AE_STATE_CONVERGED)
        control.onCaptureCompleted(mock(), mock(), converged)
        // The converged result itself ends the wait, and its listener is removed; apply(false)
        // then answers with a null future.
        assertSame(converged, wait.get(1, TimeUnit.SECONDS))
        assertTrue(control.captureResultListeners.isEmpty())
        assertNull(handler.apply(false).get())
    }

    @Test
    fun unconvergedResultsEndInTheTimeout()
    {
        val (control, handler) = waitFor3A(50)
        val wait = handler.apply(true)
        control.onCaptureCompleted(mock(), mock(), result(CaptureResult.CONTROL_AE_STATE_SEARCHING))
        // With 50 ms and no passing result, the wait ends in null well inside 2 s, and the
        // listener is removed as well.
        assertNull(wait.get(2, TimeUnit.SECONDS))
        assertTrue(control.captureResultListeners.isEmpty())
    }

    // An image that only records whether it was closed.
    class Image : ImageProxy
    {
        var closed = false

        override fun close()
        {
            closed = true
        }
    }

    @Test
    fun zslBufferKeepsTheNewestImages()
    {
        val zsl = CameraChannelHandler(3, ZslController(2))
        val images = List(3) { Image() }
        for (image in images)
        {
            // Each lambda is an ImageReaderProxy whose acquireLatestImage returns that image.
            zsl.onImageAvailable { image }
        }
        zsl.onImageAvailable { null }
        // With capacity 2, only the oldest of the three images was evicted and closed; the null
        // read changed nothing.
        assertEquals(listOf(true, false, false), images.map { it.closed })
        // A throwing reader must be caught and logged as one warning under tag ZslControlImpl that
        // ends with the message.
        zsl.onImageAvailable { throw IllegalStateException("no buffer") }
        assertTrue(ShadowLog.getLogsForTag("ZslControlImpl").single().msg.endsWith("no buffer"))
    }

    @Test
    fun imageCounterCountsAndDispatches()
    {
        val seen = ArrayList<ImageReaderProxy>()
        // The listener and the reader are lambdas for the two fun interfaces.
        val counter = ImageCounter { seen.add(it) }
        val reader = ImageReaderProxy { null }
        repeat(2) { CameraChannelHandler(0, counter).onImageAvailable(reader) }
        // Two dispatches must count 2 and reach the listener twice with the same reader.
        assertEquals(2, counter.imageCount)
        assertEquals(listOf(reader, reader), seen)
    }
}
