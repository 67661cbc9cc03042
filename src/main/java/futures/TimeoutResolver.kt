/*
 * Races a future against a scheduled cancel, acting as a CallbackToFutureAdapter resolver.
 */
package futures

import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.common.util.concurrent.ListenableFuture
import executors.CameraExecutors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

// Completes with the future's value, or with null after cancelling it when timeoutMillis pass first.
class TimeoutResolver(
    private val future: ListenableFuture<Any?>,
    private val scheduler: ScheduledExecutorService,
    private val timeoutMillis: Long,
    val kind: Int
) : CallbackToFutureAdapter.Resolver<Any?>
{
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any?
    {
        // Runs on whichever thread completes or cancels future, such as the scheduler's thread
        // after timeoutMillis.
        future.addListener({
            completer.set(if (future.isCancelled) null else future.get())
        }, CameraExecutors.directExecutor())
        // Still fires after the future is done, where cancel has no effect.
        scheduler.schedule({ future.cancel(true) }, timeoutMillis, TimeUnit.MILLISECONDS)
        return "TimeoutResolver[$timeoutMillis ms]"
    }
}
