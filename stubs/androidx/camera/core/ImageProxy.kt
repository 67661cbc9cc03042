// Stand-in for CameraX's ImageProxy: an image that its holder closes.
package androidx.camera.core

/**
 * Declares only close(), unlike CameraX's ImageProxy, which also gives format, size, planes and
 * image info.
 */
interface ImageProxy : AutoCloseable
{
    override fun close()
}
