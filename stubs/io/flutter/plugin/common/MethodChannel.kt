// Stand-in for Flutter's method channel API: the engine is not here.
package io.flutter.plugin.common

class MethodCall(val method: String?, val arguments: Any?)
{
    /**
     * Non-map arguments give null here, whereas Flutter throws ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

// Keeps each channel's handler under its name: the Dart side (example, tests) calls it there.
class BinaryMessenger
{
    val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String)
{
    interface MethodCallHandler
    {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result
    {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler)
    {
        messenger.handlers[name] = handler
    }
}
