package app.commonlib.plugin

import android.content.ComponentName
import android.content.Intent
import android.graphics.SurfaceTexture
import android.os.Looper
import androidx.camera.camera2.Camera2Config
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.mlkit.common.internal.CommonComponentRegistrar
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.barcode.internal.BarcodeRegistrar
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar
import com.google.mlkit.vision.text.internal.TextRegistrar
import com.voclimited.common_lib.SurveyappPeer
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener
import io.flutter.view.TextureRegistry
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Base64

/**
 * The Flutter engine's part and the OS's part, under Robolectric: each app that a line names is a
 * FlutterActivity with its own plug-in. A line is `<app> <method> [<json arguments>]`, or `<app>`
 * grant, deny, listen, cancel or detach (README.md); every reply, message to Dart and stream event
 * goes to [out] as a line.
 */
class Host(private val out: (String) -> Unit) {
    companion object {
        private var cameraConfigured = false
        /**
         * The event channel name under which the plugin registers its barcode stream.
         */
        const val STREAM = "common_lib:stream:barcode"

        /**
         * Renders values for output lines: byte arrays as base64, maps and lists recursively,
         * anything else by toString, so mapOf("n" to listOf(1, null)) prints as {n: [1, null]}.
         */
        fun show(value: Any?): String = when (value) {
            is ByteArray -> Base64.getEncoder().encodeToString(value)
            is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}: ${show(it.value)}" }
            is List<*> -> value.joinToString(", ", "[", "]") { show(it) }
            else -> "$value"
        }

        /** JSON as channel values: numbers with a point are Doubles, others Ints, "bytes" is base64. */
        private fun plain(value: Any?, key: String? = null): Any? = when (value) {
            is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it), it) }
            is JSONArray -> List(value.length()) { plain(value.get(it)) }
            // JSON null becomes Kotlin null. Only a string directly under a key named bytes is
            // decoded, because array items are converted with no key: {"bytes": ["QQ=="]} stays
            // text.
            JSONObject.NULL -> null
            else -> if (key == "bytes") Base64.getDecoder().decode(value as String) else value
        }
    }

    /**
     * Apps by name, in creation order; each one persists across lines, so its state carries over
     * from one line to the next.
     */
    val apps = LinkedHashMap<String, App>()

    /** Whether the last call still owes its reply. */
    private var replyOwed = false

    inner class App(val name: String) : BinaryMessenger, TextureRegistry, ActivityPluginBinding {
        /**
         * A real activity, created and resumed by Robolectric; it is a var so that a test can swap
         * it before a reattach.
         */
        override var activity: FlutterActivity = Robolectric.buildActivity(FlutterActivity::class.java).setup().get()
        val plugin = CommonLibPlugin()
        val handlers = HashMap<String, Any?>()
        val listeners = ArrayList<RequestPermissionsResultListener>()
        /**
         * The App itself serves as the messenger and the texture registry that the plugin sees.
         */
        private val binding = FlutterPluginBinding(activity.applicationContext, this, this)
        /**
         * The last permission request already answered, so a second grant or deny for it only
         * changes the permission.
         */
        private var answered: Any? = null

        /**
         * ML Kit, CameraX and the two peer services' bindings are set up before the plugin
         * attaches, so they are in place for whatever the plugin does on attach.
         */
        init {
            // What the libraries' manifest entries do on a device.
            MlKitContext.initializeIfNeeded(
                activity.applicationContext,
                listOf(CommonComponentRegistrar(), VisionCommonRegistrar(), BarcodeRegistrar(), TextRegistrar())
            )
            // CameraX takes this configuration only once per process, hence the flag in the
            // companion, shared by all apps.
            if (!cameraConfigured) ProcessCameraProvider.configureInstance(Camera2Config.defaultConfig())
            cameraConfigured = true
            for (service in listOf(SurveyappPeer::class.java, ManagerAppPeerService::class.java)) {
                // A bindService for either service then connects to the binder of a service
                // instance built by Robolectric.
                shadowOf(activity.application).setComponentNameAndServiceForBindServiceForIntent(
                    Intent(activity, service),
                    ComponentName(activity, service),
                    Robolectric.setupService(service).onBind(null)
                )
            }
            plugin.onAttachedToEngine(binding)
            plugin.onAttachedToActivity(this)
        }

        /**
         * Messages from the plugin are taken as MethodCalls and printed as dart lines with their
         * arguments.
         */
        override fun send(channel: String, message: Any?) {
            val call = message as MethodCall
            out("$name dart ${call.method} ${show(call.arguments)}")
        }

        override fun setMessageHandler(channel: String, handler: Any?) {
            // Unregistering stores null, which lets a test check that detach cleared every
            // handler.
            handlers[channel] = handler
        }

        /**
         * Each call makes a fresh texture whose release also releases its SurfaceTexture.
         */
        override fun createSurfaceTexture() = object : TextureRegistry.SurfaceTextureEntry {
            private val texture = SurfaceTexture(0)
            override fun surfaceTexture() = texture
            override fun release() = texture.release()
        }

        override fun addRequestPermissionsResultListener(listener: RequestPermissionsResultListener) {
            listeners += listener
        }

        override fun removeRequestPermissionsResultListener(listener: RequestPermissionsResultListener) {
            listeners -= listener
        }

        fun call(method: String, arguments: Any?) {
            // Set before the handler runs: a reply given at once clears it right away, and a later
            // reply keeps run waiting.
            replyOwed = true
            (handlers["common_lib"] as MethodChannel.MethodCallHandler).onMethodCall(
                MethodCall(method, arguments),
                object : MethodChannel.Result {
                    // Every reply prints as "<app> <method> -> ...", for example "a
                    // google_ml_kit:nothing -> notImplemented".
                    fun reply(line: String) = out("$name $method -> $line").also { replyOwed = false }
                    override fun success(result: Any?) = reply("success ${show(result)}")
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                        reply("error $errorCode $errorMessage")
                    override fun notImplemented() = reply("notImplemented")
                }
            )
        }

        /** Sets the permission and, as the OS dialog does, answers the request that is still open. */
        fun answer(permission: String, granted: Boolean) {
            val application = shadowOf(activity.application)
            if (granted) application.grantPermissions(permission) else application.denyPermissions(permission)
            // Robolectric records the last requestPermissions call; if it was already answered,
            // only the permission changes, so a repeated grant does not call the listeners twice.
            val request = shadowOf(activity).lastRequestedPermission
            if (request == null || request === answered) return
            answered = request
            // Results come from the permission state just set, as the OS dialog would report them.
            val results = request.requestedPermissions.map { activity.checkSelfPermission(it) }.toIntArray()
            // Copied so that a listener which adds or removes listeners while it is called does
            // not break the loop.
            listeners.toList().forEach {
                it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
            }
        }

        fun stream() = handlers[STREAM] as EventChannel.StreamHandler

        /**
         * Events, errors and the end of the stream each print as a line tagged event.
         */
        fun listen() = stream().onListen(null, object : EventChannel.EventSink {
            override fun success(event: Any?) = out("$name event ${show(event)}")
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                out("$name event error $errorCode $errorMessage")
            override fun endOfStream() = out("$name event end")
        })

        fun detach() {
            plugin.onDetachedFromActivity()
            plugin.onDetachedFromEngine(binding)
        }
    }

    /**
     * The first mention of a name builds its App, which sets up an activity and attaches a plugin.
     */
    fun app(name: String) = apps.getOrPut(name) { App(name) }

    fun run(line: String) {
        // Cleared first so that a command which is not a call does not wait.
        replyOwed = false
        // JSON starts at the first brace, so "a m x y {...}" yields head "a m x y", app "a" and
        // command "m x y"; a command may hold spaces.
        val brace = line.indexOf('{')
        val head = (if (brace < 0) line else line.substring(0, brace)).trim()
        val app = app(head.substringBefore(' '))
        val command = head.substringAfter(' ', "")
        when {
            // grant and deny take the permission name that follows the word.
            command.startsWith("grant ") -> app.answer(command.substringAfter(' '), true)
            command.startsWith("deny ") -> app.answer(command.substringAfter(' '), false)
            command == "listen" -> app.listen()
            command == "cancel" -> app.stream().onCancel(null)
            command == "detach" -> app.detach()
            else -> app.call(command, if (brace < 0) null else plain(JSONObject(line.substring(brace))))
        }
        // A call whose reply comes from background work gets a few seconds more.
        val end = System.currentTimeMillis() + 3000
        // do-while idles at least once, so even an instant command lets posted main-thread work
        // run; it repeats while a reply is owed, for up to three seconds.
        do idle() while (replyOwed && System.currentTimeMillis() < end)
    }

    /** Runs the main looper until idle, with brief waits for background work. */
    fun idle() {
        // Ten rounds of draining the main looper with 30 ms pauses, about 300 ms, give background
        // threads time to post their results; a final drain catches the last ones.
        repeat(10) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(30)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
