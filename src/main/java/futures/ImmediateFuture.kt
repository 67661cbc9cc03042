/*
 * A future completed with null as the object initializes, so get returns null at once.
 */
package futures

import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.common.util.concurrent.ListenableFuture

object ImmediateFuture
{
    val NULL_FUTURE: ListenableFuture<Any?> = CallbackToFutureAdapter.getFuture {
        it.set(null)
        "ImmediateFuture.NULL_FUTURE"
    }
}
