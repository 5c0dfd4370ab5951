/*
 * Base for tests that drive the plugin through Host lines and compare what it printed. Each test
 * gets its own Host and output list. The @Before step resets process-wide state that would
 * otherwise carry over from one test to the next.
 */
package app.commonlib.plugin

import camerax.CameraxPlugin
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Base64

/** Drives the plug-in through the Host, as the start does. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    private val said = ArrayList<String>()
    protected val host = Host { said += it }

    /** ML Kit's clients and the permission maps live as long as the process, which outlives a test. */
    @Before
    fun resetProcessState() {
        MlKit.barcodeScanner = null
        MlKit.textRecognizer = null
        CameraxPlugin.permissionCallbacks.clear()
        CameraxPlugin.pendingPermissionCallbacks.clear()
    }

    /** Runs the lines and returns what the host said. */
    protected fun run(vararg lines: String): List<String> {
        // Only this call's lines are returned; anything printed earlier, such as during host.app,
        // is dropped.
        said.clear()
        lines.forEach(host::run)
        return said.toList()
    }

    /**
     * Builds the JSON image argument: the bytes in base64, width and height written with .0 so
     * that they arrive as Doubles, and rotation as an Int.
     */
    protected fun image(bytes: ByteArray, width: Int, height: Int, rotation: Int = 0) =
        """{"bytes": "${Base64.getEncoder().encodeToString(bytes)}", """ +
            """"metadata": {"width": $width.0, "height": $height.0, "rotation": $rotation}}"""
}
