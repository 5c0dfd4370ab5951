/*
 * Checks the plugin end to end through Host: handler registration and attaching, routing by
 * method-name prefix, the lifecycles and errors of the barcode scanner and text recognizer, the
 * conversion of camera images, and the barcode stream's permission and camera path. Images below
 * ML Kit's size minimum bring out ML Kit's own error without a real picture. Each expected list is
 * the exact lines Host prints, in order.
 */
package app.commonlib.plugin

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.ByteArrayInputStream
import java.util.Base64
import javax.imageio.ImageIO

class MlKitJobsTest : HostTest() {
    /** 8x8 is under ML Kit's 32x32 minimum, so ML Kit answers with its own error here. */
    private val small = image(ByteArray(96), 8, 8)
    /**
     * The message appears twice in the expected replies because Host prints an error's code and
     * then its message.
     */
    private val tooSmall = "InputImage width and height should be at least 32!"

    @Test
    fun registersAttachesAndDetaches() {
        // Creating the App attaches the plugin, so the handlers and the permission listener are
        // already registered.
        val app = host.app("a")
        assertEquals(setOf("common_lib", Host.STREAM), app.handlers.keys)
        assertEquals(1, app.listeners.size)
        // A detach and reattach for a configuration change must remove, then add back, the one
        // permission listener.
        app.plugin.onDetachedFromActivityForConfigChanges()
        assertEquals(0, app.listeners.size)
        app.activity = Robolectric.buildActivity(FlutterActivity::class.java).setup().get()
        app.plugin.onReattachedToActivityForConfigChanges(app)
        assertEquals(1, app.listeners.size)
        // Both permission requests reach the new activity: the camera's, then the queued location one.
        assertEquals(
            listOf("a surveyapp:initSurveyappPeer -> success starting", "a dart surveyapp_p2p_service_status running"),
            run(
                "a listen",
                """a surveyapp:initSurveyappPeer {"peerId": "a1"}""",
                "a grant android.permission.CAMERA",
                "a grant android.permission.ACCESS_FINE_LOCATION"
            )
        )
        // After detach every handler is unregistered, which Host records as null.
        app.detach()
        assertTrue(app.handlers.values.all { it == null })
        // An engine that never had an activity detaches too.
        val binding = FlutterPluginBinding(app.activity.applicationContext, app, app)
        // Detaching from the engine without an activity ever attached must not throw.
        CommonLibPlugin().run { onAttachedToEngine(binding); onDetachedFromEngine(binding) }
    }

    /**
     * Only names under the google_ml_kit: prefix are handled; an unknown name under it, and any
     * other prefix, reply notImplemented.
     */
    @Test
    fun routesByPrefix() = assertEquals(
        listOf(
            "a google_ml_kit:hasGoogleMlKitSupport -> success true",
            "a google_ml_kit:nothing -> notImplemented",
            "a other:hasGoogleMlKitSupport -> notImplemented"
        ),
        run("a google_ml_kit:hasGoogleMlKitSupport", "a google_ml_kit:nothing", "a other:hasGoogleMlKitSupport")
    )

    /**
     * An empty list and a missing argument fail alike, and a failed initialize leaves the scanner
     * uninitialized; after dispose, isInitialized is false again.
     */
    @Test
    fun barcodeScannerNeedsFormatsAndDisposes() = assertEquals(
        listOf(
            "a google_ml_kit:barcodeScanner:initialize -> error GoogleMLKit.barcodeScanner formats argument is required",
            "a google_ml_kit:barcodeScanner:initialize -> error GoogleMLKit.barcodeScanner formats argument is required",
            "a google_ml_kit:barcodeScanner:isInitialized -> success false",
            "a google_ml_kit:barcodeScanner:initialize -> success true",
            "a google_ml_kit:barcodeScanner:isInitialized -> success true",
            "a google_ml_kit:barcodeScanner:dispose -> success true",
            "a google_ml_kit:barcodeScanner:isInitialized -> success false"
        ),
        run(
            """a google_ml_kit:barcodeScanner:initialize {"formats": []}""",
            "a google_ml_kit:barcodeScanner:initialize",
            "a google_ml_kit:barcodeScanner:isInitialized",
            """a google_ml_kit:barcodeScanner:initialize {"formats": [256, 1]}""",
            "a google_ml_kit:barcodeScanner:isInitialized",
            "a google_ml_kit:barcodeScanner:dispose",
            "a google_ml_kit:barcodeScanner:isInitialized"
        )
    )

    /**
     * Before initialize, the scanner's IllegalStateException comes back as the error; after it,
     * the 8x8 image fails inside ML Kit.
     */
    @Test
    fun startScannerRepliesWithMlKitsError() = assertEquals(
        listOf(
            "a google_ml_kit:barcodeScanner:startScanner -> error barcodeScanner is not initialized barcodeScanner is not initialized",
            "a google_ml_kit:barcodeScanner:initialize -> success true",
            "a google_ml_kit:barcodeScanner:startScanner -> error $tooSmall $tooSmall"
        ),
        run(
            "a google_ml_kit:barcodeScanner:startScanner $small",
            """a google_ml_kit:barcodeScanner:initialize {"formats": [256]}""",
            "a google_ml_kit:barcodeScanner:startScanner $small"
        )
    )

    @Test
    fun wrongMetadataTypesFailTheCall() {
        // Replacing 8.0 with 8 makes width and height Ints, and the call must then fail with a
        // ClassCastException in the error reply.
        val reply = run("""a google_ml_kit:barcodeScanner:startScanner ${image(ByteArray(96), 8, 8)}""".replace("8.0", "8"))
        assertTrue(reply.single(), reply.single().contains("-> error error java.lang.ClassCastException"))
    }

    /**
     * The expected replies are false for the first initialize and true for the repeat; setAlwaysOn
     * takes a boolean argument and replies true.
     */
    @Test
    fun textRecognizerLifecycle() = assertEquals(
        listOf(
            "a google_ml_kit:textRecognition:initialize -> success false",
            "a google_ml_kit:textRecognition:initialize -> success true",
            "a google_ml_kit:textRecognition:isInitialized -> success true",
            "a google_ml_kit:textRecognition:setAlwaysOn -> success true",
            "a google_ml_kit:textRecognition:dispose -> success true",
            "a google_ml_kit:textRecognition:isInitialized -> success false"
        ),
        run(
            "a google_ml_kit:textRecognition:initialize",
            "a google_ml_kit:textRecognition:initialize",
            "a google_ml_kit:textRecognition:isInitialized",
            """a google_ml_kit:textRecognition:setAlwaysOn {"alwaysOn": true}""",
            "a google_ml_kit:textRecognition:dispose",
            "a google_ml_kit:textRecognition:isInitialized"
        )
    )

    /**
     * Index 1 skips the reply to initialize.
     */
    @Test
    fun startRecognitionRepliesWithMlKitsError() = assertEquals(
        "a google_ml_kit:textRecognition:startRecognition -> error $tooSmall $tooSmall",
        run("a google_ml_kit:textRecognition:initialize", "a google_ml_kit:textRecognition:startRecognition $small")[1]
    )

    /**
     * One method name that names both jobs must give exactly one reply line; drop(2) skips the two
     * initialize replies.
     */
    @Test
    fun scannerAndRecognizerReplyOnce() = assertEquals(
        listOf("a google_ml_kit:barcodeScanner:startScanner x textRecognition:startRecognition -> error $tooSmall $tooSmall"),
        run(
            """a google_ml_kit:barcodeScanner:initialize {"formats": [256]}""",
            "a google_ml_kit:textRecognition:initialize",
            "a google_ml_kit:barcodeScanner:startScanner x textRecognition:startRecognition $small"
        ).drop(2)
    )

    @Test
    fun cameraImageBecomesRotatedPng() {
        // 4x2 NV21: luma 200 in the top row and 100 in the bottom one, V 255 and U 128.
        val nv21 = ByteArray(4) { 200.toByte() } + ByteArray(4) { 100 } + byteArrayOf(-1, -128, -1, -128)
        // Rotation 90 must turn the 4x2 frame into a 2x4 PNG, which comes back as the success
        // value.
        val reply = run("a google_ml_kit:cameraImageDataToPngData ${image(nv21, 4, 2, 90)}").single()
        // The text after "success " is the base64 that Host prints for a byte array.
        val png = ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(reply.substringAfter("success "))))
        assertEquals(listOf(2, 4), listOf(png.width, png.height))
        // Turned clockwise, the top row is the right column.
        assertEquals(listOf(0xffff6dc8.toInt(), 0xffff0964.toInt()), listOf(png.getRGB(1, 3), png.getRGB(0, 0)))
    }

    @Test
    fun streamAsksForTheCameraThenBindsAndStops() {
        // Listening starts the stream, which needs the camera permission, so a request must be
        // open before any grant.
        val app = host.app("a")
        run("a listen")
        assertEquals("android.permission.CAMERA", shadowOf(app.activity).lastRequestedPermission.requestedPermissions.single())
        run("a grant android.permission.CAMERA")
        // CameraX comes up on its own threads.
        val end = System.currentTimeMillis() + 10_000
        while (ShadowLog.getLogsForTag("CameraxPlugin").isEmpty() && System.currentTimeMillis() < end) host.idle()
        assertTrue(ShadowLog.getLogsForTag("CameraxPlugin").single().throwable.message!!.startsWith("No available camera"))
        run("a cancel")
        // Cancelling is expected to log under the tag INFO with a message ending in cancelled.
        assertTrue(ShadowLog.getLogsForTag("INFO").last().msg.endsWith("cancelled"))
    }
}
