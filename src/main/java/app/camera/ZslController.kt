/*
 * Keeps only the newest capacity images, closing each one that falls out of the buffer.
 */
package app.camera

import androidx.camera.core.ImageProxy

class ZslController(capacity: Int)
{
    val imageRingBuffer = ImageRingBuffer(capacity)
}

class ImageRingBuffer(private val capacity: Int)
{
    private val images = ArrayDeque<ImageProxy>()

    @Synchronized
    fun enqueue(image: ImageProxy)
    {
        images.addLast(image)
        // With capacity 2, enqueuing a, b and then c evicts and closes a.
        if (images.size > capacity)
        {
            images.removeFirst().close()
        }
    }
}
