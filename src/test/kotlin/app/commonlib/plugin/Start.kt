/*
 * Feeds a script file to one Host line by line, in file order, skipping blank lines and lines that
 * begin with #; the Host's output goes to standard out.
 */
package app.commonlib.plugin

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The start: runs the lines of the file that -Dinput names through a Host and prints what it says. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val host = Host(::println)
        File(System.getProperty("input")).forEachLine {
            if (it.isNotBlank() && !it.startsWith("#")) host.run(it)
        }
    }
}
