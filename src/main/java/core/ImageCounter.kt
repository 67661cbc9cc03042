/*
 * Pairs an image listener with a lock and a count left to callers; dispatchImage forwards the
 * reader without changing imageCount.
 */
package core

import androidx.camera.core.impl.ImageReaderProxy

class ImageCounter(private val listener: ImageReaderProxy.OnImageAvailableListener)
{
    val lock = Any()
    var imageCount = 0

    fun dispatchImage(reader: ImageReaderProxy)
    {
        listener.onImageAvailable(reader)
    }
}
