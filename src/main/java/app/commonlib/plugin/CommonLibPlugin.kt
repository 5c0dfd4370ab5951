/*
 * Bridges a Flutter app to native ML Kit recognition, a live camera analysis stream, and
 * peer-to-peer services that run as bound Android services using Nearby Connections. Calls on the
 * common_lib channel are routed by a google_ml_kit:, surveyapp: or manager_app: prefix to three
 * handlers, each of which answers through its Result, sometimes from a recognizer callback. Engine
 * attach must come before activity attach, which builds the camera plugin and the
 * common_lib:stream:barcode event channel. That channel's handler runs camera frames through a
 * barcode-or-text cycle and posts events on the main thread. The surveyapp and manager app paths
 * share one connection state, one pending peer id and one service connection slot, which the bind
 * functions and their service callbacks move from DISCONNECTED through CONNECTING to CONNECTED.
 */
package app.commonlib.plugin

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.util.Size
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import camerax.CameraxPlugin
import camerax.CameraxPlugin.SurfaceTextureProvider
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.mlkit.vision.common.InputImage
import com.voclimited.common_lib.SurveyappPeer
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicReference

class CommonLibPlugin : FlutterPlugin, ActivityAware, MethodCallHandler {
    /**
     * Set only by the surveyapp service connection once its binder arrives, and cleared by
     * disposePeer, which also stops advertising and stops the service itself.
     */
    private var peer: SurveyappPeer? = null
    /**
     * Set by the manager app service connection when it binds and cleared by unbindManagerAppPeer;
     * every manager_app call except init and the status calls dereferences it with !!, so those
     * calls need a completed binding first.
     */
    private var managerAppPeer: ManagerAppPeerService? = null
    private lateinit var channel: MethodChannel
    /**
     * Created in onAttachedToActivity rather than at engine attach, so it exists only after an
     * activity has been attached.
     */
    private lateinit var googleMlKitEventChannel: EventChannel
    private var activity: Activity? = null
    /**
     * Kept from engine attach because onAttachedToActivity later needs its binary messenger and
     * texture registry to build the camera plugin and the event channel.
     */
    private lateinit var flutterPluginBinding: FlutterPluginBinding
    /**
     * Built in onAttachedToActivity; disposeCamera, setSurfaceTextureProvider and the stream
     * handler all hit an uninitialized lateinit unless an activity has been attached first.
     */
    private lateinit var cameraxPlugin: CameraxPlugin
    /**
     * Sink of the live camera stream, set while a Dart listener is subscribed; the safe calls on
     * it drop events while it is null.
     */
    private var eventSink: EventSink? = null
    /**
     * Read by the analyzer callbacks: the frame counter advances only when this is true, so with
     * it false the count stays at 0 and every frame takes the barcode path.
     */
    private var alwaysOn: Boolean = false

    fun disposeCamera() {
        cameraxPlugin.dispose()
    }

    fun setSurfaceTextureProvider(surfaceTextureProvider: SurfaceTextureProvider) {
        cameraxPlugin.setSurfaceTextureProvider(surfaceTextureProvider = surfaceTextureProvider)
    }

    /**
     * Plugin registration.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        // Calls on the channel named common_lib come back to onMethodCall through this handler.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "common_lib")
        channel.setMethodCallHandler(this)
        this.flutterPluginBinding = flutterPluginBinding
    }

    /**
     * Routes by prefix and strips it, so surveyapp:sendMessage reaches handleSurveyappCall as
     * sendMessage. The MethodCall itself keeps its full name, which lets a queued permission
     * callback replay it through this method. Unknown prefixes get notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method.startsWith("google_ml_kit:")) {
            Log.i("HELLO", "google_ml_kit -> ${call.method} -> ${call.arguments}")
            handleGoogleMlKitCall(call.method.substring("google_ml_kit:".length), call, result)
        } else if (call.method.startsWith("surveyapp:")) {
            Log.i("HELLO", "surveyapp -> ${call.method} -> ${call.arguments}")
            handleSurveyappCall(call.method.substring("surveyapp:".length), call, result)
        } else if (call.method.startsWith("manager_app:")) {
            Log.i("HELLO", "manager_app -> ${call.method} -> ${call.arguments}")
            handleManagerAppCall(call.method.substring("manager_app:".length), call, result)
        } else {
            result.notImplemented()
        }
    }

    /**
     * Collects the two results of one combined scan in textScanRes under the keys barcode and
     * text_recognition, and answers once. Example: the barcode list arrives, size is 1, nothing is
     * sent; the text map arrives, size is 2, and success is sent with [barcodes, text, null] and a
     * timestamp. If text fails after the barcodes, the exception count is 1 and onError fires; a
     * second failure sees a count of 2 and stays silent.
     */
    private fun handleResult(
        textScanRes: MutableMap<String, Any>,
        onError: (String?, String?, Any?) -> Unit,
        onSuccess: (Any) -> Unit,
        key: String,
        value: Any
    ) {

        textScanRes[key] = value

        if (value is Exception) {
            // Only the first error replies: a call gets one reply.
            if (textScanRes.count { it.value is Exception } == 1) {
                onError(value.message, value.localizedMessage, null)
            }

            return
        }

        // Once an error has been reported, a later success must not answer the same call a second
        // time.
        val errors = textScanRes.filter { it.value is Exception }
        if (errors.isNotEmpty()) {
            return
        }


        if (textScanRes.size != 2) {
            return
        }

        onSuccess(
            mapOf(
                "ts" to System.currentTimeMillis(),
                "data" to listOf(
                    textScanRes["barcode"],
                    textScanRes["text_recognition"],
                    null
                )
            )
        )
    }

    /**
     * Files a barcode result, or the Exception the scan produced, under the barcode key.
     */
    private fun onBarcodes(
        textScanRes: MutableMap<String, Any>,
        onError: (String?, String?, Any?) -> Unit,
        onSuccess: (Any) -> Unit,
        barcodes: Any
    ) {


        handleResult(
            textScanRes,
            onError,
            onSuccess,
            key = "barcode",
            barcodes
        )
    }

    /**
     * Same as onBarcodes, but for the text recognition result under the text_recognition key.
     */
    private fun onTextRecognized(
        textScanRes: MutableMap<String, Any>,
        onError: (String?, String?, Any?) -> Unit,
        onSuccess: (Any) -> Unit,
        text: Any
    ) {


        handleResult(
            textScanRes,
            onError,
            onSuccess,
            key = "text_recognition",
            text
        )
    }

    /**
     * Replies to a single barcode scan: an Exception becomes an error whose code is the exception
     * message, and anything else is passed to Dart as it is.
     */
    private fun replyBarcodes(result: Result, value: Any) {
        if (value is Exception) {
            result.error(value.message!!, value.localizedMessage, null)
        } else {
            result.success(value)
        }
    }

    /**
     * Same reply rule as replyBarcodes, for a single text recognition.
     */
    private fun replyTextRecognized(result: Result, value: Any) {
        if (value is Exception) {
            result.error(value.message!!, value.localizedMessage, null)
        } else {
            result.success(value)
        }
    }

    private fun replySuccess(result: Result, value: Any?) {
        result.success(value)
    }

    private fun replyError(result: Result, code: String?, message: String?, details: Any?) {
        result.error(code!!, message, details)
    }

    /**
     * Starts both recognizers on one image with a fresh result map. The two callbacks of this call
     * fill the same map, so results from different calls never mix, and handleResult decides when
     * to answer.
     */
    private fun recognizeBarcodesAndText(
        inputImage: InputImage,
        onSuccess: (Any?) -> Unit,
        onError: (String?, String?, Any?) -> Unit
    ) {

        val textScanRes: MutableMap<String, Any> = HashMap()

        MlKit.scanBarcodes(inputImage) {
            onBarcodes(textScanRes, onError, onSuccess, it)
        }
        MlKit.recognizeText(inputImage) {
            onTextRecognized(textScanRes, onError, onSuccess, it)
        }
    }

    /**
     * Serves the google_ml_kit calls. The frame calls read a metadata map with width and height
     * sent as doubles and rotation as an int (for example, width 640.0 becomes 640), then wrap the
     * bytes in an InputImage before handing them to MlKit.
     */
    private fun handleGoogleMlKitCall(method: String, call: MethodCall, result: Result) {
        when (method) {
            "hasGoogleMlKitSupport" -> {
                result.success(true)
            }
            "barcodeScanner:initialize" -> {
                // An existing scanner is kept and any new formats are ignored, so it must be
                // disposed first to change formats.
                if (MlKit.barcodeScanner != null) {
                    result.success(true)
                    return
                }
                // A missing formats argument is treated like an empty list and so gets the error
                // below.
                val formats = call.argument<List<Int>>("formats") ?: emptyList<Int>()

                if (formats.isEmpty()) {
                    result.error(
                        "GoogleMLKit.barcodeScanner",
                        "formats argument is required",
                        null
                    )
                    return
                }
                MlKit.initBarcodeScanner(formats)
                result.success(true)
            }
            "barcodeScanner:startScanner" -> {
                val bytes = call.argument<ByteArray>("bytes")!!
                val metadata: Map<String, Any> = call.argument("metadata")!!
                val width = (metadata["width"] as Double).toInt()
                val height = (metadata["height"] as Double).toInt()
                val rotation = metadata["rotation"] as Int

                // Dart gets the result only through this callback, so the reply is sent when the
                // scan finishes, not when this branch returns.
                MlKit.scanBarcodes(
                    InputImage.fromByteArray(
                        bytes,
                        width,
                        height,
                        rotation,
                        android.graphics.ImageFormat.NV21
                    )
                ) {
                    replyBarcodes(result, it)
                }
            }
            "barcodeScanner:isInitialized" -> result.success(MlKit.barcodeScanner != null)

            "barcodeScanner:dispose" -> {
                // Closing and then clearing makes isInitialized report false and lets initialize
                // build a new scanner.
                MlKit.barcodeScanner?.close()
                MlKit.barcodeScanner = null
                result.success(true)
            }
            "textRecognition:initialize" -> {
                // Replies true when a recognizer already exists and false right after creating
                // one.
                if (MlKit.textRecognizer != null) {
                    result.success(true)
                    return
                }
                MlKit.initTextRecognizer()
                result.success(false)
            }
            "textRecognition:startRecognition" -> {
                val bytes = call.argument<ByteArray>("bytes")!!
                val metadata: Map<String, Any> = call.argument("metadata")!!
                val width = (metadata["width"] as Double).toInt()
                val height = (metadata["height"] as Double).toInt()
                val rotation = metadata["rotation"] as Int
                MlKit.recognizeText(
                    InputImage.fromByteArray(
                        bytes,
                        width,
                        height,
                        rotation,
                        android.graphics.ImageFormat.NV21
                    )
                ) {
                    replyTextRecognized(result, it)
                }
            }
            "textRecognition:isInitialized" -> result.success(MlKit.textRecognizer != null)
            "textRecognition:dispose" -> {
                MlKit.textRecognizer?.close()
                MlKit.textRecognizer = null
                result.success(true)
            }
            "textRecognition:setAlwaysOn" -> {
                // Any value other than the boolean true, including null or a string, turns the
                // mode off.
                result.success(true)
                alwaysOn = call.argument<Any?>("alwaysOn") == true
            }
            "cameraImageDataToPngData" -> {
                val bytes = call.argument<ByteArray>("bytes")!!
                val metadata: Map<String, Any> = call.argument("metadata")!!
                val width = (metadata["width"] as Double).toInt()
                val height = (metadata["height"] as Double).toInt()
                val rotation = metadata["rotation"] as Int
                // The bytes are read as NV21, as the single scanner and recognizer calls read them.
                val png = ByteArrayOutputStream()
                // Quality 100 is passed, although PNG output is lossless whatever the quality
                // value.
                nv21ToBitmap(bytes, width, height, rotation).compress(Bitmap.CompressFormat.PNG, 100, png)
                result.success(png.toByteArray())
            }
            "barcodeScanner:startScanner x textRecognition:startRecognition" -> {
                val bytes = call.argument<ByteArray>("bytes")!!
                val metadata: Map<String, Any> = call.argument("metadata")!!
                val width = (metadata["width"] as Double).toInt()
                val height = (metadata["height"] as Double).toInt()
                val rotation = metadata["rotation"] as Int
                // Both recognizers run on the same image and one reply is sent, with the barcodes
                // first and the text second, as handleResult builds it.
                recognizeBarcodesAndText(
                    InputImage.fromByteArray(
                        bytes,
                        width,
                        height,
                        rotation,
                        android.graphics.ImageFormat.YV12
                    ),
                    { replySuccess(result, it) },
                    { code, message, details -> replyError(result, code, message, details) }
                )
            }
            else -> {

                result.notImplemented()
            }
        }
    }

    /**
     * Fine location is checked before binding and again when the service connects, because the
     * grant can change between the two.
     */
    private fun isFineLocationGranted(activity: Activity): Boolean {
        return ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Binds the manager app service only from DISCONNECTED; any other state returns at once. The
     * state becomes CONNECTING right after bindService, and the connection callback moves it on to
     * CONNECTED or PERMISSION_REJECTED. The plugin lock, also held by the init handlers, keeps two
     * init calls from binding twice.
     */
    private fun bindManagerAppPeer(
        connectionsClient: ConnectionsClient,
        methodChannel: MethodChannel
    ) = synchronized(this) {
        if (connectionState.get() != ConnectionState.DISCONNECTED) return@synchronized

        // Replaces any earlier connection in the shared slot; the callbacks below report to the
        // channel passed in.
        serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(
                name: ComponentName?,
                binder: IBinder?
            ) {
                Log.i("HELLO", "-> m:onServiceConnected")
                // If the permission was lost, the state is still PERMISSION_REJECTED after the
                // unbind, so later init calls reply permission_required.
                if (!isFineLocationGranted(activity!!)) {
                    connectionState.set(ConnectionState.PERMISSION_REJECTED)
                    unbindManagerAppPeer()
                    methodChannel.invokeMethod("surveyapp_p2p_service_status", "permission_denied")
                    return
                }

                // The binder is cast to the manager type; initManagerAppPeer set pendingPeerId
                // before binding, which the !! below depends on.
                binder as ManagerAppPeerServiceBinder
                managerAppPeer = binder.service
                managerAppPeer!!.initialize(connectionsClient, pendingPeerId!!, methodChannel)
                methodChannel.invokeMethod("surveyapp_p2p_service_status", "running")
                connectionState.set(ConnectionState.CONNECTED)
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                unbindManagerAppPeer()
                methodChannel.invokeMethod("surveyapp_p2p_service_status", "disconnected")
                Log.i("HELLO", "-> m:onServiceDisconnected")

            }

            override fun onBindingDied(name: ComponentName?) {
                unbindManagerAppPeer()
                methodChannel.invokeMethod("surveyapp_p2p_service_status", "disconnected")
                Log.i("HELLO", "-> m:onBindingDied")
            }
        }

        Log.i("HELLO", "-> m:bindManagerAppPeerService")
        activity!!.bindService(
            Intent(activity, ManagerAppPeerService::class.java),
            serviceConnection!!,
            Context.BIND_AUTO_CREATE
        )

        // Set after bindService returns and still under the lock, so an init call made before the
        // service connects replies started.
        connectionState.set(ConnectionState.CONNECTING)

    }

    /**
     * Unbinds through the single serviceConnection slot. From PERMISSION_REJECTED it unbinds but
     * keeps that state; from any other non-DISCONNECTED state it unbinds, resets to DISCONNECTED
     * and drops managerAppPeer. From DISCONNECTED it does nothing, so a second disconnect callback
     * cannot unbind twice.
     */
    private fun unbindManagerAppPeer() {
        if (connectionState.get() != ConnectionState.PERMISSION_REJECTED) {
            if (connectionState.get() != ConnectionState.DISCONNECTED) {
                activity!!.unbindService(serviceConnection!!)
                connectionState.set(ConnectionState.DISCONNECTED)
                managerAppPeer = null
            }
        } else {
            activity!!.unbindService(serviceConnection!!)
        }
    }

    /**
     * Serves manager_app calls. Only initManagerAppPeer and the support and status calls work
     * before the service is bound; the rest dereference managerAppPeer.
     */
    private fun handleManagerAppCall(
        method: String,
        call: MethodCall,
        result: Result
    ) {

        Log.d("surveyappP2p", "method -> $method")
        when (method) {
            "hasSurveyappP2pSupport" -> result.success(
                true
            )
            "initManagerAppPeer" -> synchronized<Unit>(this) {
                val peerId: String = call.argument<String>("peerId")!!

                // Computed before pendingPeerId changes: with pendingPeerId A and a call for B
                // while connected, it is true; a repeat call for A gives false.
                val shouldInitFirst =
                    connectionState.get() == ConnectionState.DISCONNECTED ||
                            pendingPeerId == null || pendingPeerId != peerId
                when {
                    // This branch replies without asking for the permission again.
                    connectionState.get() == ConnectionState.PERMISSION_REJECTED -> result.success("permission_required")

                    connectionState.get() == ConnectionState.DISCONNECTED -> {
                        pendingPeerId = peerId
                        // With the permission already granted, the bind starts now; otherwise the
                        // reply waits on a permission request.
                        if (isFineLocationGranted(activity!!)) {
                            bindManagerAppPeer(Nearby.getConnectionsClient(activity!!), channel)
                            result.success("starting")
                        } else {
                            // The request is made only when no permission callback is registered
                            // at all. The callback stored under request code 9999 answers this
                            // call when it runs, and binds only if the permission was granted.
                            if (CameraxPlugin.permissionCallbacks.isEmpty()) {
                                CameraxPlugin.permissionCallbacks[9999] = {
                                    if (!isFineLocationGranted(activity!!)) {
                                        result.success(
                                            "permission_denied"
                                        )
                                        false
                                    } else {
                                        bindManagerAppPeer(
                                            Nearby.getConnectionsClient(activity!!),
                                            channel
                                        )

                                        result.success("starting")
                                        true
                                    }
                                }
                                ActivityCompat.requestPermissions(
                                    activity!!,
                                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                                    9999
                                )
                            } else if (CameraxPlugin.permissionCallbacks[9999] == null
                                && CameraxPlugin.pendingPermissionCallbacks[9999] == null
                            ) {
                                // Another permission callback is registered, so the whole call is
                                // queued for replay through onMethodCall, which then runs this
                                // branch again from the top.
                                CameraxPlugin.pendingPermissionCallbacks[9999] = {
                                    onMethodCall(call, result)
                                }
                            } else {
                                // A callback or queued replay for code 9999 already exists, so
                                // this call is answered at once and not queued.
                                result.success("requesting_permission")
                            }
                        }
                    }
                    // A bind is under way, but the service has not connected yet.
                    connectionState.get() == ConnectionState.CONNECTING ->
                        result.success("started")
                    else -> {
                        result.success("running")
                        // Connections made under another peer id are dropped; the same id keeps them.
                        if (shouldInitFirst) managerAppPeer!!.disconnect()
                    }
                }

            }
            "startBrowsingForPeers" -> result.success(managerAppPeer!!.startBrowsingForPeers())
            "stopBrowsingForPeers" -> result.success(managerAppPeer!!.stopBrowsingForPeers())
            "isBrowsingForPeers" -> result.success(managerAppPeer!!.isBrowsingForPeers())
            "invitePeer" -> {
                val peerId: String = call.argument<String>("peerId")!!

                result.success(managerAppPeer!!.invitePeer(peerId))
            }
            "fetchBrowsedPeers" -> result.success(managerAppPeer!!.fetchBrowsedPeers())
            "sendMessage" -> {
                val peerId: String = call.argument<String>("peerId")!!
                val message: String = call.argument<String>("message")!!

                // The peer answers result itself, so no reply is sent here.
                managerAppPeer!!.sendMessage(peerId, message, result)
            }
            "disconnectLocalPeer" -> {
                val peerId: String = call.argument<String>("peerId")!!
                print("peerId: $peerId")

                result.success(managerAppPeer!!.disconnect(peerId))
            }
            // The state is shared, so it is reported as the surveyapp one reports it.
            "getServiceStatus" -> handleSurveyappCall(method, call, result)
            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Peer id from the latest init that started from DISCONNECTED; the service connection of
     * either peer kind reads it with !! when it initializes the bound service.
     */
    private var pendingPeerId: String? = null
    /**
     * One state for both peer kinds: the surveyapp and manager app paths read and write the same
     * value, and getServiceStatus reports it for both.
     */
    private val connectionState: AtomicReference<ConnectionState> =
        AtomicReference(ConnectionState.DISCONNECTED)

    /**
     * Holds the connection of the last bind, for either service kind; every unbind passes this
     * same object.
     */
    private var serviceConnection: ServiceConnection? = null

    /**
     * Binds the surveyapp service unless it is already CONNECTED. The state becomes CONNECTING
     * after bindService, and the callback moves it on. On connect, it initializes the peer and
     * starts advertising before reporting running to Dart.
     */
    private fun bindSurveyappPeer(
        connectionsClient: ConnectionsClient,
        methodChannel: MethodChannel
    ) = synchronized(this) {
        if (connectionState.get() == ConnectionState.CONNECTED) return@synchronized

        serviceConnection = object : ServiceConnection {

            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                Log.i("HELLO", "-> s:onServiceConnected")
                if (!isFineLocationGranted(activity!!)) {
                    connectionState.set(ConnectionState.PERMISSION_REJECTED)
                    // disposePeer unbinds and moves the state from PERMISSION_REJECTED to
                    // DISCONNECTED, so on this path a later init starts over instead of replying
                    // permission_required.
                    disposePeer()
                    methodChannel.invokeMethod("surveyapp_p2p_service_status", "permission_denied")
                    return
                }

                binder as SurveyappPeerServiceBinder
                peer = binder.service
                peer!!.initialize(connectionsClient, pendingPeerId!!, methodChannel)
                peer!!.startAdvertising()
                methodChannel.invokeMethod("surveyapp_p2p_service_status", "running")
                connectionState.set(ConnectionState.CONNECTED)
                Log.e("HELLO", "s:service bind success")
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                Log.i("HELLO", "-> s:onServiceDisconnected")
                disposePeer()
                methodChannel.invokeMethod("surveyapp_p2p_service_status", "disconnected")
            }

            override fun onBindingDied(name: ComponentName?) {
                Log.i("HELLO", "-> s:unbindSurveyappPeerService")
                disposePeer()
                methodChannel.invokeMethod("surveyapp_p2p_service_status", "disconnected")
            }
        }
        Log.i("HELLO", "-> s:bindSurveyappPeerService")
        activity!!.bindService(
            Intent(activity, SurveyappPeer::class.java),
            serviceConnection!!,
            Context.BIND_AUTO_CREATE
        )
        connectionState.set(ConnectionState.CONNECTING)


    }

    /**
     * Serves surveyapp calls, plus the getServiceStatus call forwarded from the manager app path.
     * The advertising, messaging and invite calls dereference peer, so they need the service bound
     * first.
     */
    private fun handleSurveyappCall(method: String, call: MethodCall, result: Result) {
        Log.i("HELLO", "method: $method")
        when (method) {
            "hasSurveyappP2pSupport" -> result.success(
                true
            )
            "initSurveyappPeer" -> synchronized<Unit>(this) {
                val peerId: String = call.argument<String>("peerId")!!

                // Same test as in initManagerAppPeer: when already connected, the peer is asked to
                // disconnect if the new id differs from the stored one.
                val shouldInitFirst =
                    connectionState.get() == ConnectionState.DISCONNECTED ||
                            pendingPeerId == null || pendingPeerId != peerId
                when {
                    connectionState.get() == ConnectionState.PERMISSION_REJECTED -> result.success("permission_required")

                    connectionState.get() == ConnectionState.DISCONNECTED -> {
                        pendingPeerId = peerId
                        if (isFineLocationGranted(activity!!)) {
                            bindSurveyappPeer(Nearby.getConnectionsClient(activity!!), channel)
                            result.success("starting")
                        } else {

                            // Same permission path as initManagerAppPeer and the same request
                            // code, so only one of the two can hold the 9999 callback at a time.
                            if (CameraxPlugin.permissionCallbacks.isEmpty()) {
                                CameraxPlugin.permissionCallbacks[9999] = {
                                    if (!isFineLocationGranted(activity!!)) {
                                        result.success(
                                            "permission_denied"
                                        )
                                        false
                                    } else {
                                        bindSurveyappPeer(Nearby.getConnectionsClient(activity!!), channel)

                                        result.success("starting")
                                        true
                                    }
                                }
                                ActivityCompat.requestPermissions(
                                    activity!!,
                                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                                    9999
                                )
                            } else if (CameraxPlugin.permissionCallbacks[9999] == null
                                && CameraxPlugin.pendingPermissionCallbacks[9999] == null
                            ) {
                                CameraxPlugin.pendingPermissionCallbacks[9999] = {
                                    onMethodCall(call, result)
                                }
                            } else {
                                result.success("requesting_permission")
                            }
                        }
                    }
                    connectionState.get() == ConnectionState.CONNECTING ->
                        result.success("started")
                    else -> {
                        result.success("running")
                        if (shouldInitFirst) peer!!.disconnect()
                    }
                }

            }
            "startAdvertisingPeer" -> {
                result.success(
                    peer!!.startAdvertising(),
                )
            }
            "stopAdvertisingPeer" -> {
                result.success(
                    peer!!.stopAdvertising(),
                )
            }
            "isAdvertisingPeer" -> result.success(
                peer!!.isAdvertising()
            )
            "sendMessage" ->
                peer!!.sendMessage(
                    call.argument<String>("peerId")!!,
                    call.argument<String>("message")!!,
                    result,
                )
            "getServiceStatus" -> result.success(
                when (connectionState.get()) {
                    // Any state not listed here, such as CONNECTED, reports running.
                    ConnectionState.PERMISSION_REJECTED -> "permission_required"

                    ConnectionState.DISCONNECTED -> "disconnected"

                    ConnectionState.CONNECTING -> "connecting"

                    else -> "running"
                }
            )
            "startAcceptingNewInvites" -> {
                // Replies true without waiting for, or reading, any result from the peer.
                peer!!.startAcceptingNewInvites()

                result.success(true)
            }
            "stopAcceptingNewInvites" -> {
                peer!!.stopAcceptingNewInvites()

                result.success(true)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Plugin unregistration.
     */
    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        // Only the method handler is removed here; the camera plugin and any bound service are
        // left to the activity callbacks.
        channel.setMethodCallHandler(null)
        // The event channel is only created once an activity is attached.
        if (::googleMlKitEventChannel.isInitialized) googleMlKitEventChannel.setStreamHandler(null)
    }

    /**
     * Tears down the surveyapp service while the activity still exists, because disposePeer
     * unbinds through it; only then is the activity dropped.
     */
    override fun onDetachedFromActivity() {
        if (peer != null || connectionState.get() == ConnectionState.CONNECTING) {
            disposePeer()
        }
        activity = null
    }

    /**
     * Unbinds whenever the state is anything other than DISCONNECTED, then, if a peer was bound,
     * stops advertising, leaves the foreground and stops the service. A second call skips the
     * unbind, because the state is then DISCONNECTED.
     */
    private fun disposePeer() {
        if (connectionState.get() != ConnectionState.DISCONNECTED) {
            activity!!.unbindService(serviceConnection!!)
            connectionState.set(ConnectionState.DISCONNECTED)
        }
        peer?.let {
            it.stopAdvertising()
            // Passing true also removes the service's foreground notification.
            it.stopForeground(true)
            it.stopSelf()
            peer = null
        }
    }

    /**
     * The camera plugin and event channel from the first attach are reused; only the activity
     * reference is refreshed.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        cameraxPlugin.onReattachedToActivity(binding)
    }

    /**
     * Plugin activity registration.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // Runs after onAttachedToEngine, whose stored binding supplies the messenger and texture
        // registry. The activity must be a FlutterActivity, or the cast below throws.
        activity = binding.activity
        cameraxPlugin = CameraxPlugin(
            activity = this.activity as FlutterActivity,
            binaryMessenger = flutterPluginBinding.binaryMessenger,
            flutterTextureRegistry = flutterPluginBinding.textureRegistry
        )
        cameraxPlugin.onAttachedToActivity(binding)

        // One size holder per attach is shared by every listen on the stream, so the resolution is
        // logged again only when it changes.
        val sizeHolder = SizeHolder()

        googleMlKitEventChannel = EventChannel(
            flutterPluginBinding.binaryMessenger,
            "common_lib:stream:barcode",
        )
        googleMlKitEventChannel.setStreamHandler(
            BarcodeStreamHandler(
                plugin = this,
                sizeHolder = sizeHolder
            )
        )
    }

    /**
     * Starts camera analysis when Dart listens on common_lib:stream:barcode and stops it on
     * cancel; the sink is kept on the plugin so the analyzer callbacks can reach it.
     */
    private class BarcodeStreamHandler(
        private val plugin: CommonLibPlugin,
        private val sizeHolder: SizeHolder
    ) : EventChannel.StreamHandler {
        override fun onListen(arguments: Any?, sink: EventSink?) {
            Log.i("INFO", "common_lib:stream:barcode -> listening")
            plugin.eventSink = sink

            // With 3, a full cycle is three frames.
            val frameCycle = 3
            // A new counter per listen restarts the cycle at 0 each time the stream is subscribed.
            val counter = CounterHolder()
            plugin.cameraxPlugin.startImageAnalysis(
                ImageAnalyzer(
                    sizeHolder,
                    counter,
                    frameCycle,
                    plugin
                )
            )
        }

        override fun onCancel(arguments: Any?) {
            Log.i("INFO", "common_lib:stream:barcode -> cancelled")
            // With the sink cleared, any event still posted to the main thread is dropped by the
            // safe call.
            plugin.eventSink = null
            plugin.cameraxPlugin.stopImageAnalysis()
        }

    }

    /**
     * Mutable boxes let the analyzer and its callbacks share the frame count and the last
     * resolution by reference.
     */
    private class CounterHolder { var count = 0 }
    private class SizeHolder {
        var size: Size? = null
    }
    /**
     * Hands each camera frame to processImageProxy together with the shared counter and cycle
     * length.
     */
    private class ImageAnalyzer(
        private val sizeHolder: SizeHolder,
        private val counter: CounterHolder,
        private val frameCycle: Int,
        private val plugin: CommonLibPlugin
    ) : ImageAnalysis.Analyzer {
        override fun analyze(imageProxy: ImageProxy) {
            plugin.processImageProxy(sizeHolder, counter, frameCycle, plugin, imageProxy
            )
        }
    }


    /**
     * Decides per frame which recognizer runs. With frameCycle 3, counts 0 and 1 run barcode
     * scanning and count 2 runs text recognition; the callbacks advance the count. The proxy goes
     * on to those callbacks, which close it, so this method closes a frame only when it has no
     * image.
     */
    private fun processImageProxy(sizeHolder: SizeHolder, counter: CounterHolder, frameCycle: Int, plugin: CommonLibPlugin, imageProxy: ImageProxy) {
        val image = imageProxy.image
        val resolution =
            Size(imageProxy.width, imageProxy.height)

        if (resolution != sizeHolder.size) {
            sizeHolder.size = resolution
            Log.i("HELLO", "::ImageAnalysisResolution: $resolution")
        }

        if (image != null) {
            InputImage.fromMediaImage(
                image,
                imageProxy.imageInfo.rotationDegrees,
            ).also { inputImage ->
                if (counter.count < (frameCycle - 1)) {
                    MlKit.scanBarcodes(inputImage) {

                        onBarcodesDetected(plugin, counter, frameCycle, imageProxy, inputImage, it)
                    }
                } else {
                    MlKit.recognizeText(inputImage) {

                        onTextDetected(plugin, counter, frameCycle, imageProxy, it)
                    }
                }
            }
        } else {
            // A frame without an image is closed at once so the camera can deliver the next one.
            imageProxy.close()
        }
    }

    /**
     * Handles a barcode frame. Errors and empty lists close the frame with no event; a non-empty
     * list triggers text recognition on the same image, and both results go out in one event.
     */
    private fun onBarcodesDetected(
        plugin: CommonLibPlugin,
        counter: CounterHolder,
        frameCycle: Int,
        imageProxy: ImageProxy,
        inputImage: InputImage,
        barcodes: Any
    ) {
        if (plugin.alwaysOn) {
            // Advance, then wrap: with frameCycle 3 the count goes 0→1, 1→2, 2→0.
            counter.count = (counter.count + 1) % frameCycle
        }
        when {
            // result is error
            barcodes is Exception -> imageProxy.close()
            // result is List of Barcodes with 0 length
            (barcodes as List<*>).isEmpty() -> imageProxy.close()
            else -> MlKit.recognizeText(inputImage) {
                postRecognizedText(imageProxy, plugin, barcodes, it)
            }
        }
    }

    /**
     * Posts the event to the main looper, where Flutter expects event sink calls, then closes the
     * frame; the event carries only results, so the image is no longer needed.
     */
    private fun postRecognizedText(imageProxy: ImageProxy, plugin: CommonLibPlugin, barcodes: Any, text: Any) {
        Handler(Looper.getMainLooper()).post {
            sendBarcodeEvent(plugin, barcodes, text)
        }
        imageProxy.close()
    }

    /**
     * Sends [barcodes, text, null] with a timestamp; a failed text recognition becomes an empty
     * map so the barcodes still reach Dart.
     */
    private fun sendBarcodeEvent(plugin: CommonLibPlugin, barcodes: Any, text: Any) {
        plugin.eventSink?.success(
            mapOf(
                "ts" to System.currentTimeMillis(),
                "data" to listOf(
                    barcodes,
                    if (text is Exception) {
                        emptyMap<Any, Any>()
                    } else
                        text,
                    null,
                )
            ),
        )
    }

    /**
     * Handles a text-only frame: an error or empty text sends no event; otherwise a text event
     * with an empty barcode list is sent. The frame is closed on every branch.
     */
    private fun onTextDetected(
        plugin: CommonLibPlugin,
        counter: CounterHolder,
        frameCycle: Int,
        imageProxy: ImageProxy,
        text: Any
    ) {
        if (plugin.alwaysOn) {
            counter.count = (counter.count + 1) % frameCycle
        }
        when {
            // result is error
            text is Exception -> {}
            ((text as Map<*, *>)["text"] as String).isEmpty() -> {}
            else -> {
                // Text of four or more characters pauses analysis (AB12 pauses it, AB1 does not);
                // the event is posted either way.
                if ((text["text"] as String).length >= 4) {
                    plugin.cameraxPlugin.pauseAnalysis()
                }

                Handler(Looper.getMainLooper()).post {
                    sendTextEvent(plugin, text)
                }
            }
        }
        imageProxy.close()
    }

    /**
     * NV21 to an ARGB bitmap, with the full-range BT.601 conversion that camera frames use, turned
     * clockwise by [rotation] degrees so that the image stands upright.
     */
    private fun nv21ToBitmap(nv21: ByteArray, width: Int, height: Int, rotation: Int): Bitmap {
        // A turn of 90 or 270 swaps the output sides: a 640 by 480 frame at 90 gives a bitmap 480
        // wide and 640 high, and the pixel count stays width * height.
        val turned = rotation % 180 != 0
        val outWidth = if (turned) height else width
        // Each output pixel looks up its source pixel. With width 4, height 2 and rotation 90,
        // outWidth is 2, and output pixel 0 at (0,0) reads source (0,1), the bottom-left pixel,
        // which a clockwise turn moves to the top-left.
        val pixels = IntArray(width * height) { i ->
            val (ox, oy) = i % outWidth to i / outWidth
            val (x, y) = when (rotation) {
                90 -> oy to height - 1 - ox
                180 -> width - 1 - ox to height - 1 - oy
                270 -> width - 1 - oy to ox
                else -> ox to oy
            }
            val luma = nv21[y * width + x].toInt() and 0xff
            // NV21 stores a full Y plane followed by interleaved V,U pairs, one pair per 2x2
            // block. For width 4, height 2 and pixel (3,1), the offset is 8 + 0 * 4 + 2 = 10, so V
            // is byte 10 and U is byte 11.
            val uv = width * height + y / 2 * width + (x and 1.inv())
            val v = (nv21[uv].toInt() and 0xff) - 128
            val u = (nv21[uv + 1].toInt() and 0xff) - 128
            fun channel(value: Float) = value.toInt().coerceIn(0, 255)
            // The channel helper clamps each sum to 0..255. With luma 100, v 50 and u 0: red is
            // 100 + 70.1, giving 170; green is 100 - 35.7, giving 64; blue stays 100.
            Color.rgb(channel(luma + 1.402f * v), channel(luma - 0.344f * u - 0.714f * v), channel(luma + 1.772f * u))
        }
        return Bitmap.createBitmap(pixels, outWidth, if (turned) width else height, Bitmap.Config.ARGB_8888)
    }

    /**
     * Sends a text-only event in which the empty list fills the barcode slot, so the payload has
     * the same three-entry shape as the barcode event.
     */
    private fun sendTextEvent(plugin: CommonLibPlugin, text: Any) {
        plugin.eventSink?.success(
            mapOf(
                "ts" to System.currentTimeMillis(),
                "data" to listOf(
                    emptyList<List<*>>(),
                    text,
                    null,
                )
            ),
        )
    }

    /**
     * Only the camera plugin is detached; the activity reference and any bound service stay until
     * a reattach or a full detach.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        cameraxPlugin.onDetachedFromActivity()
    }

}
