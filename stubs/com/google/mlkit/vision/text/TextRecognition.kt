// Stand-in for ML Kit text recognition, whose on-device model can't load on the JVM. The
// recognizer writes the image to a PNG file, hands it to Debian's tesseract-ocr (Spanish model,
// tesseract-ocr-spa) and builds Text blocks and lines with their bounding boxes from its TSV
// output. Like ML Kit, it works off the main thread and its Task's listeners run on the main
// thread.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer()
}

class TextRecognizer internal constructor() : java.io.Closeable {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "tesseract-ocr").apply { isDaemon = true } }

    fun process(image: InputImage): Task<Text> {
        val source = TaskCompletionSource<Text>()
        val png = writePng(image.bitmapInternal)
        executor.execute {
            try {
                source.setResult(recognize(png))
            } catch (error: Exception) {
                source.setException(error)
            } finally {
                png.delete()
            }
        }
        return source.task
    }

    override fun close() {
        executor.shutdown()
    }

    private fun writePng(bitmap: Bitmap): File {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        image.setRGB(0, 0, width, height, pixels, 0, width)
        return File.createTempFile("ocr", ".png").also { ImageIO.write(image, "png", it) }
    }

    private fun recognize(png: File): Text {
        val process = ProcessBuilder("tesseract", png.absolutePath, "stdout", "-l", "spa", "--psm", "11", "tsv")
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        val tsv = process.inputStream.bufferedReader().readText()
        // A failed tesseract run or malformed TSV fails the Task with IllegalStateException or
        // NumberFormatException, where ML Kit fails it with MlKitException.
        if (process.waitFor() != 0) throw IllegalStateException("tesseract failed with exit code ${process.exitValue()}")
        return parseTsv(tsv)
    }

    private class Word(val block: Int, val line: Triple<Int, Int, Int>, val text: String, val box: Rect)

    private fun parseTsv(tsv: String): Text {
        // Columns: level page block par line word left top width height conf text; level 5 = word.
        val words = tsv.lineSequence().drop(1).mapNotNull { row ->
            val c = row.split('\t')
            if (c.size < 12 || c[0] != "5" || c[11].isBlank()) return@mapNotNull null
            val left = c[6].toInt(); val top = c[7].toInt()
            Word(c[2].toInt(), Triple(c[2].toInt(), c[3].toInt(), c[4].toInt()), c[11].trim(),
                Rect(left, top, left + c[8].toInt(), top + c[9].toInt()))
        }.toList()
        val blocks = words.groupBy { it.block }.values.map { blockWords ->
            val lines = blockWords.groupBy { it.line }.values.map { lineWords ->
                Text.Line(lineWords.joinToString(" ") { it.text }, union(lineWords.map { it.box }))
            }
            Text.TextBlock(lines.joinToString("\n") { it.text }, union(lines.mapNotNull { it.boundingBox }), lines)
        }
        return Text(blocks.joinToString("\n") { it.text }, blocks)
    }

    private fun union(boxes: List<Rect>): Rect = Rect(boxes[0]).also { r -> boxes.forEach { r.union(it) } }
}
