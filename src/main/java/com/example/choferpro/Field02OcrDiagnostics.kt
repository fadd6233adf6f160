/*
 * Records a trace of one OCR evaluation as tagged event lines: the input bitmap, the ML Kit text,
 * the parser input, the prepared lines, the parser results and the final outcome. Each event goes
 * to logcat at once and is also appended to an events log under the app's files directory. Input
 * bitmaps are copied and saved as JPEGs. Every disk write runs on one background thread in
 * submission order, so writes never block the caller and never interleave. After close, events
 * still reach logcat but no new disk work is queued.
 */
package com.example.choferpro

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.SystemClock
import android.util.Log
import com.google.mlkit.vision.text.Text
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Owns the worker thread, so it must be closed once diagnostics end; closing still lets writes
 * that are already queued finish.
 */
internal class Field02OcrDiagnostics(context: Context) : AutoCloseable {
    private val appContext = context.applicationContext

    private val root = File(appContext.filesDir, "field-validation-02-ocr").also { runCatching { it.mkdirs() } }

    private val executor =
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "ChoferProField02")
        }

    private val closed = AtomicBoolean(false)

    /**
     * Incremented on the worker thread, so image ids follow submission order and stay unique even
     * when two inputs share an evaluation id and source.
     */
    private val sequence = AtomicLong(0L)

    fun input(
        token: EvaluationToken,
        bitmap: Bitmap,
        source: String,
        roi: String,
        transform: String
    ) {
        val start = SystemClock.elapsedRealtime()
        runCatching {
            check(!bitmap.isRecycled) { "bitmap_recycled" }
            // The copy is taken synchronously, so the caller may recycle or reuse its bitmap once
            // this returns; only the copy crosses to the worker thread.
            checkNotNull(bitmap.copy(Bitmap.Config.ARGB_8888, false)) {
                "bitmap_copy_null"
            }
        }.onSuccess { copy ->
            val copyMs = SystemClock.elapsedRealtime() - start
            event(
                token = token,
                name = "INPUT",
                details =
                    "source=$source width=${bitmap.width} height=${bitmap.height} " +
                        "config=${bitmap.config} roi=$roi copied=true transform=$transform copyMs=$copyMs"
            )
            submit {
                val id = sequence.incrementAndGet()
                val file = File(
                    root,
                    "CP_OCR_DIAG_E${token.evaluationId}_${id}_$source.jpg"
                )
                val persistStarted = SystemClock.elapsedRealtime()
                // A false return from compress counts as a failure, the same as an IO exception.
                runCatching {
                    file.outputStream().use { output ->
                        check(
                            copy.compress(
                                Bitmap.CompressFormat.JPEG,
                                88,
                                output
                            )
                        ) {
                            "bitmap_compress_false"
                        }
                    }

                    val persistMs =
                        SystemClock.elapsedRealtime() - persistStarted

                    event(
                        token = token,
                        name = "IMAGE_SAVED",
                        details =
                            "source=$source path=${file.name} width=${copy.width} " +
                                "height=${copy.height} persistMs=$persistMs"
                    )
                }.onFailure { error ->
                    event(
                        token = token,
                        name = "IMAGE_SAVE_FAILED",
                        details =
                            "source=$source error=${error.javaClass.simpleName}"
                    )

                    // Keeps a partial or empty file from being left behind as if it were saved;
                    // delete errors are ignored.
                    runCatching {
                        file.delete()
                    }
                }

                // The copy is recycled after the save attempt whatever the result, which frees its
                // pixel memory on the worker thread.
                if (!copy.isRecycled) {
                    copy.recycle()
                }
            }
        }.onFailure { error ->
            event(
                token = token,
                name = "INPUT_COPY_FAILED",
                details =
                    "source=$source error=${error.javaClass.simpleName}"
            )
        }
    }

    /**
     * Writes the result as a flat run of events: BEGIN, the whole text, one BLOCK per block, one
     * LINE per line tagged with its block index, then END. Two blocks holding three lines and one
     * line give 2 + 2 + 4 + 1 = 9 events.
     */
    fun mlKit(token: EvaluationToken, text: Text, ocrDurationMs: Long) {
        event(token, "MLKIT_TEXT_BEGIN", "ocrDurationMs=$ocrDurationMs")
        event(token, "MLKIT_TEXT", """text="${escape(text.text)}"""")

        text.textBlocks.forEachIndexed { blockIndex, block ->
            event(
                token,
                "BLOCK",
                """index=$blockIndex text="${escape(block.text)}" box=${box(block.boundingBox)}"""
            )

            block.lines.forEachIndexed { lineIndex, line ->
                event(
                    token,
                    "LINE",
                    """block=$blockIndex index=$lineIndex text="${escape(line.text)}" box=${box(line.boundingBox)}"""
                )
            }
        }

        event(token, "MLKIT_TEXT_END", "blockCount=${text.textBlocks.size}")
    }

/**
 * Left and right may be missing and then print as NA, so a line with only top 12 and bottom 40
 * logs box=NA,12,NA,40.
 */
fun parserInput(
    token: EvaluationToken,
    lines: List<DidiOcrLine>,
    stage: String
) {
    event(
        token,
        "PARSER_INPUT_BEGIN",
        "stage=$stage count=${lines.size}"
    )

    lines.forEachIndexed { index, line ->
        val box = listOf(
            line.left ?: "NA",
            line.top,
            line.right ?: "NA",
            line.bottom
        ).joinToString(",")

        event(
            token,
            "PARSER_INPUT_LINE",
            """stage=$stage index=$index text="${escape(line.text)}" box=$box"""
        )
    }

    event(token, "PARSER_INPUT_END", "stage=$stage")
}

    fun prepare(
        token: EvaluationToken,
        fullCount: Int,
        prepared: List<DidiLogicalOcrLine>
    ) {
        event(token, "PREPARE", "fullLineCount=$fullCount logicalLineCount=${prepared.size}")
        prepared.forEachIndexed { index, line ->
            event(
                token,
                "PREPARE_LINE",
                """index=$index text="${escape(line.text)}" box=${line.left},${line.top},${line.right},${line.bottom}"""
            )
        }
    }

    fun parserResult(
        token: EvaluationToken,
        result: DidiSemanticResult?,
        stage: String
    ) {
        // A null result means the parser was not run at this stage, and it is logged as
        // NOT_INVOKED rather than as an empty result.
        if (result == null) {
            event(token, "PARSER_RESULT", "stage=$stage result=NOT_INVOKED")
            return
        }

        // Each missing field prints NA, so a result with pickup minutes 4 and no pickup distance
        // logs pickup=4/NA.
        event(
            token,
            "PARSER_RESULT",
            "stage=$stage status=${result.status} reason=${result.reason ?: "NA"} " +
                "mode=${result.mode ?: "NA"} price=${result.offeredPrice ?: "NA"} " +
                "pickup=${result.pickup?.minutes ?: "NA"}/${result.pickup?.distanceKm ?: "NA"} " +
                "trip=${result.trip?.minutes ?: "NA"}/${result.trip?.distanceKm ?: "NA"}"
        )
    }

    fun finalOutcome(token: EvaluationToken, parser: String, economy: String, publication: String) {
        event(token, "FINAL", "parser=$parser economy=$economy publication=$publication")
    }

    /**
     * Builds one space-separated line holding the event name, the ids and a monotonic timestamp; a
     * missing session epoch prints -1. The logcat write is synchronous and the file append is
     * queued.
     */
    private fun event(token: EvaluationToken, name: String, details: String) {
        val line =
            "CP_OCR_DIAG $name sessionId=${token.sessionId} " +
                "sessionEpoch=${token.sessionEpoch?.value ?: -1L} " +
                "evaluationId=${token.evaluationId} " +
                "monoMs=${SystemClock.elapsedRealtime()} $details"

        Log.i(TAG, line)

        submit {
            runCatching {
                // Called again before every append in case the directory was removed; any IO error
                // drops this line from the file only.
                root.mkdirs()

                val diagnosticLog =
                    File(root, "CP_OCR_DIAG_EVENTS.log")

                diagnosticLog.appendText(line + "\n")
            }
        }
    }

    private fun submit(block: () -> Unit) {
        // Drops work silently after close; if shutdown lands between this check and execute, the
        // rejection is swallowed too.
        if (closed.get()) return
        runCatching { executor.execute(block) }
    }

    /**
     * Backslashes are doubled first so the escapes added afterwards are not escaped again, which
     * keeps each value on one line inside its quotes.
     */
    private fun escape(value: String): String =
        value
            .replace("\\", "\\\\")
            .replace("\r", "\\r")
            .replace("\n", "\\n")
            .replace("\"", "\\\"")

    private fun box(rect: Rect?): String =
        rect?.let { "${it.left},${it.top},${it.right},${it.bottom}" } ?: "null"

    override fun close() {
        // compareAndSet turns repeated close calls into no-ops; shutdown does not wait for queued
        // writes.
        if (!closed.compareAndSet(false, true)) return
        executor.shutdown()
    }

    private companion object {
        const val TAG = "CP_OCR_DIAG"
    }
}
