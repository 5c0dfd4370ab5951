/*
 * Holds one barcode scanner and one text recognizer for the whole process, created by the init
 * calls and null until then. Each process call runs asynchronously and reports once through its
 * callback, either as maps and lists built from the result or as the failure itself. A client that
 * was never initialized reports an IllegalStateException at once instead. Callers tell the
 * outcomes apart by whether the value is an Exception.
 */
package app.commonlib.plugin

import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

/**
 * The ML Kit clients behind the plug-in. Results reach the callbacks as plain channel values, and
 * failures as the Exception.
 */
object MlKit {
    /**
     * Public and nullable; setting either back to null makes its process call report it as not
     * initialized.
     */
    var barcodeScanner: BarcodeScanner? = null
    var textRecognizer: TextRecognizer? = null

    /** The formats are ML Kit's Barcode.FORMAT_* values; at least one is needed. */
    fun initBarcodeScanner(formats: List<Int>) {
        // setBarcodeFormats takes a first format plus varargs, so [256, 1] becomes (256, 1), and
        // an empty list throws NoSuchElementException from first().
        val options = BarcodeScannerOptions.Builder()
            .setBarcodeFormats(formats.first(), *formats.drop(1).toIntArray())
            .build()
        barcodeScanner = BarcodeScanning.getClient(options)
    }

    fun initTextRecognizer() {
        textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    }

    fun scanBarcodes(image: InputImage, callback: (Any) -> Unit) {
        // Because callback returns Unit, return callback(...) reports the error and leaves in one
        // step.
        val scanner = barcodeScanner ?: return callback(IllegalStateException("barcodeScanner is not initialized"))
        scanner.process(image)
            .addOnSuccessListener { barcodes ->
                callback(barcodes.map {
                    mapOf(
                        "rawValue" to it.rawValue,
                        "displayValue" to it.displayValue,
                        "format" to it.format,
                        "valueType" to it.valueType
                    )
                })
            }
            .addOnFailureListener { callback(it) }
    }

    fun recognizeText(image: InputImage, callback: (Any) -> Unit) {
        val recognizer = textRecognizer ?: return callback(IllegalStateException("textRecognizer is not initialized"))
        // The result is flattened to the full text plus, per block, the block text and its line
        // texts; nothing below line level is kept.
        recognizer.process(image)
            .addOnSuccessListener { text ->
                callback(mapOf(
                    "text" to text.text,
                    "blocks" to text.textBlocks.map { block ->
                        mapOf("text" to block.text, "lines" to block.lines.map { it.text })
                    }
                ))
            }
            .addOnFailureListener { callback(it) }
    }
}
