/*
 * Runs ML Kit Latin text recognition on a bitmap and reports the outcome through callbacks.
 * process converts the input, starts recognition and attaches the success, failure and completion
 * listeners; close releases the recognizer.
 */
package com.example.choferpro

import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

internal class MlKitOcrExecutionBackend(
    private val recognizer: TextRecognizer = TextRecognition.getClient(
        TextRecognizerOptions.DEFAULT_OPTIONS,
    ),
) : OcrExecutionBackend {

    override fun process(
        input: OcrInput,
        onSuccess: (Text) -> Unit,
        onFailure: (Exception) -> Unit,
        onComplete: () -> Unit,
    ): OcrExecutionTask {
        // Any non-bitmap input throws here, before recognition starts.
        val bitmapInput = input as? BitmapOcrInput
            ?: throw IllegalStateException("ML Kit OCR requires BitmapOcrInput")

        val task = recognizer.process(bitmapInput.toInputImage())
        task.addOnSuccessListener { result -> onSuccess(result) }
        task.addOnFailureListener { error -> onFailure(error) }
        task.addOnCompleteListener { onComplete() }

        // cancel() does nothing, so callbacks can still fire after it is called.
        return object : OcrExecutionTask {
            override fun cancel() = Unit
        }
    }

    override fun close() {
        recognizer.close()
    }
}
