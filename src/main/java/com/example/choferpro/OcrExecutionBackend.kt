package com.example.choferpro

import com.google.mlkit.vision.text.Text

/** Runs OCR on an input and reports the outcome through callbacks. */
internal interface OcrExecutionBackend {
    /**
     * The returned task represents this run; results arrive through the callbacks.
     */
    fun process(
        input: OcrInput,
        onSuccess: (Text) -> Unit,
        onFailure: (Exception) -> Unit,
        onComplete: () -> Unit
    ): OcrExecutionTask
    fun close()
}
