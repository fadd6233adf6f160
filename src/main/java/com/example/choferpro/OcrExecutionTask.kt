/*
 * Handle that lets the owner cancel a running OCR task.
 */
package com.example.choferpro

internal fun interface OcrExecutionTask { fun cancel() }
