/*
 * One shared executor that runs each task at once on the calling thread.
 */
package executors

import java.util.concurrent.Executor

object CameraExecutors
{
    private val DIRECT = Executor { it.run() }

    fun directExecutor(): Executor = DIRECT
}
