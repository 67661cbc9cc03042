/*
 * Complete the registry's shared deinit future: DeinitResolver parks the future's completer in the
 * registry, and ReleaseListener removes one camera from the releasing set and, when that empties
 * the set, completes the future with null.
 */
package callbacks

import androidx.concurrent.futures.CallbackToFutureAdapter
import core.CameraRegistry
import core.RuntimeCamera

class DeinitResolver(val kind: Int, private val registry: CameraRegistry) : CallbackToFutureAdapter.Resolver<Any?>
{
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any?
    {
        registry.deinitCompleter = completer
        return "CameraRegistry-deinit"
    }
}

class ReleaseListener(val kind: Int, private val registry: CameraRegistry, private val camera: RuntimeCamera) : Runnable
{
    override fun run()
    {
        synchronized(registry.camerasLock) {
            registry.releasingCameras.remove(camera)
            if (registry.releasingCameras.isEmpty())
            {
                registry.deinitCompleter?.set(null)
                // Clearing both fields leaves no spent completer or finished future behind for the
                // next round.
                registry.deinitCompleter = null
                registry.deinitFuture = null
            }
        }
    }
}
