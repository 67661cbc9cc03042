// Stand-in for CameraX's ImageReaderProxy: the reader that CameraX hands to its image listeners.
package androidx.camera.core.impl

import androidx.camera.core.ImageProxy

/**
 * Declares only acquireLatestImage, unlike CameraX's ImageReaderProxy, which also has
 * acquireNextImage, close, size, format and listener methods.
 */
fun interface ImageReaderProxy
{
    fun interface OnImageAvailableListener
    {
        fun onImageAvailable(imageReader: ImageReaderProxy)
    }

    fun acquireLatestImage(): ImageProxy?
}
