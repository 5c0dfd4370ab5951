/*
 * Starts CameraX with a back-camera preview and image analysis bound to the activity, asking for
 * the camera permission first when it is missing. Permission state lives in the companion maps,
 * shared by every instance: one request is open at a time under permissionCallbacks, and later
 * starts wait in pendingPermissionCallbacks. onRequestPermissionsResult, registered through the
 * attach calls, runs the open callback and then the waiting work. Binding runs on the main
 * executor once the camera provider is ready, and frames are analyzed on one background thread.
 * pauseAnalysis, stopImageAnalysis and dispose undo this in rising steps.
 */
package camerax

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.util.Log
import android.view.Surface
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener
import io.flutter.view.TextureRegistry
import java.util.concurrent.Executors

/**
 * Binds CameraX image analysis, with a preview, to the activity's lifecycle, and routes the
 * activity's permission results to [permissionCallbacks].
 */
class CameraxPlugin(
    private var activity: FlutterActivity,
    private val binaryMessenger: BinaryMessenger,
    private val flutterTextureRegistry: TextureRegistry
) : RequestPermissionsResultListener {
    /** Gives the preview its surface texture in place of one from the texture registry. */
    fun interface SurfaceTextureProvider {
        /**
         * Called from the preview's surface provider each time CameraX asks for a surface.
         */
        fun surfaceTexture(): SurfaceTexture
    }

    companion object {
        private const val TAG = "CameraxPlugin"
        private const val CAMERA_REQUEST_CODE = 9998

        /** The running permission requests by request code; each answers whether it was granted. */
        val permissionCallbacks: MutableMap<Int, () -> Boolean> = HashMap()

        /** Work queued behind a running request, run once no request is left. */
        val pendingPermissionCallbacks: MutableMap<Int, () -> Unit> = HashMap()
    }

    /**
     * One thread runs both the analyzer and the release of the preview surface, so frames reach
     * the analyzer one at a time, in order.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private var surfaceTextureProvider: SurfaceTextureProvider? = null
    /**
     * Set only when the Flutter registry made the texture, so dispose releases only textures that
     * this plugin created.
     */
    private var texture: TextureRegistry.SurfaceTextureEntry? = null
    private var binding: ActivityPluginBinding? = null
    private var cameraProvider: ProcessCameraProvider? = null
    private var imageAnalysis: ImageAnalysis? = null

    fun setSurfaceTextureProvider(surfaceTextureProvider: SurfaceTextureProvider) {
        this.surfaceTextureProvider = surfaceTextureProvider
    }

    fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.binding = binding
        // Replaces the constructor's activity so that, after a reattach, permission checks and
        // camera binding use the current activity.
        activity = binding.activity as FlutterActivity
        binding.addRequestPermissionsResultListener(this)
    }

    /**
     * Treated as a first attach: the permission listener is added to the new binding.
     */
    fun onReattachedToActivity(binding: ActivityPluginBinding) = onAttachedToActivity(binding)

    fun onDetachedFromActivity() {
        binding?.removeRequestPermissionsResultListener(this)
        binding = null
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ): Boolean {
        // A result for another request code returns false, leaving it to other listeners. The
        // grant results are not read, because the callback checks the permission itself.
        val callback = permissionCallbacks.remove(requestCode) ?: return false
        callback()
        // Queued work runs only once no request is left. Each entry is removed before it runs, and
        // the keys are copied, so work that starts a new request or queues again does not disturb
        // the loop.
        if (permissionCallbacks.isEmpty()) {
            for (code in pendingPermissionCallbacks.keys.toList()) {
                pendingPermissionCallbacks.remove(code)?.invoke()
            }
        }
        return true
    }

    private fun isCameraGranted() = ContextCompat.checkSelfPermission(
        activity,
        Manifest.permission.CAMERA
    ) == PackageManager.PERMISSION_GRANTED

    fun startImageAnalysis(analyzer: ImageAnalysis.Analyzer) {
        // Already granted: bind at once, with no request and no listener involved.
        if (isCameraGranted()) return bindCamera(analyzer)
        // Only one request is kept open. The first caller registers a callback under
        // CAMERA_REQUEST_CODE and asks the OS. A call made while any request is open is parked and
        // retried in full once the requests are done. Parked calls share one key, so only the last
        // analyzer survives.
        if (permissionCallbacks.isEmpty()) {
            permissionCallbacks[CAMERA_REQUEST_CODE] = {
                isCameraGranted().also { if (it) bindCamera(analyzer) }
            }
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.CAMERA),
                CAMERA_REQUEST_CODE
            )
        } else {
            pendingPermissionCallbacks[CAMERA_REQUEST_CODE] = { startImageAnalysis(analyzer) }
        }
    }

    private fun bindCamera(analyzer: ImageAnalysis.Analyzer) {
        val future = ProcessCameraProvider.getInstance(activity)
        // The listener runs on the main executor, the thread bindToLifecycle needs. Any failure,
        // such as having no camera, is only logged under TAG.
        future.addListener({
            try {
                val provider = future.get().also { cameraProvider = it }
                // KEEP_ONLY_LATEST drops frames while the analyzer is busy, so a slow analyzer
                // sees the newest frame rather than a backlog.
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                analysis.setAnalyzer(executor, analyzer)
                val preview = Preview.Builder().build()
                // A texture from the provider wins; otherwise one is made in the Flutter registry
                // and kept for dispose. The buffer is sized to the requested resolution, and the
                // Surface is released once CameraX is done with it.
                preview.setSurfaceProvider { request ->
                    val surfaceTexture = surfaceTextureProvider?.surfaceTexture()
                        ?: flutterTextureRegistry.createSurfaceTexture().also { texture = it }.surfaceTexture()
                    surfaceTexture.setDefaultBufferSize(request.resolution.width, request.resolution.height)
                    val surface = Surface(surfaceTexture)
                    request.provideSurface(surface, executor) { surface.release() }
                }
                // Clears use cases bound by an earlier start so that this start binds fresh ones.
                provider.unbindAll()
                imageAnalysis = analysis
                provider.bindToLifecycle(activity, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
            } catch (e: Exception) {
                Log.e(TAG, "The camera could not be bound", e)
            }
        }, ContextCompat.getMainExecutor(activity))
    }

    /** Frames stop reaching the analyzer; the camera stays bound. */
    fun pauseAnalysis() {
        imageAnalysis?.clearAnalyzer()
    }

    fun stopImageAnalysis() {
        pauseAnalysis()
        imageAnalysis = null
        // Unbinds every use case, the preview included; the provider reference stays for a later
        // start.
        cameraProvider?.unbindAll()
    }

    fun dispose() {
        stopImageAnalysis()
        texture?.release()
        texture = null
    }
}
