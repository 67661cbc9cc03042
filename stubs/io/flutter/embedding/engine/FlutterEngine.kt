// Stand-in for Flutter's engine: it only carries the binary messenger that method channels use.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

/**
 * Context is ignored, and no Dart runtime starts.
 */
class FlutterEngine(context: Context)
{
    class DartExecutor
    {
        val binaryMessenger = BinaryMessenger()
    }

    val dartExecutor = DartExecutor()
}
