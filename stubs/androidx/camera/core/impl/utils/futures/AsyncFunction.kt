// Stand-in for CameraX's AsyncFunction: turns an input into a future.
package androidx.camera.core.impl.utils.futures

import com.google.common.util.concurrent.ListenableFuture

fun interface AsyncFunction<I, O>
{
    fun apply(input: I): ListenableFuture<O>
}
