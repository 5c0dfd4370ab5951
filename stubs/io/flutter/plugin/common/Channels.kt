// Stand-in for Flutter's platform channels (the host engine's messaging): messages stay in this process as
// plain objects, with no codec.
package io.flutter.plugin.common

/** Implemented by the host engine: the Dart side of every channel. */
interface BinaryMessenger {
    /** A message from the platform to Dart on [channel]. */
    fun send(channel: String, message: Any?)

    /** The platform side's handler of [channel] (a MethodCallHandler or a StreamHandler); null removes it. */
    fun setMessageHandler(channel: String, handler: Any?)
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    /**
     * Flutter's argument() throws ClassCastException when arguments is not null, a Map or a
     * JSONObject; this stub returns null.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    /** As the engine does, an exception that a handler throws becomes an "error" reply. */
    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler?.let {
        MethodCallHandler { call, result ->
            try {
                it.onMethodCall(call, result)
            } catch (e: RuntimeException) {
                // Flutter replies with the exception's message and stack trace; this stub sends
                // toString() and null details.
                result.error("error", e.toString(), null)
            }
        }
    })

    fun invokeMethod(method: String, arguments: Any?) = messenger.send(name, MethodCall(method, arguments))
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun endOfStream()
    }

    fun setStreamHandler(handler: StreamHandler?) = messenger.setMessageHandler(name, handler)
}

interface PluginRegistry {
    fun interface RequestPermissionsResultListener {
        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean
    }
}
