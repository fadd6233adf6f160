/*
 * Writes diagnostic lines to the Android log under one tag, and gives identity and thread-name
 * helpers for them.
 */
package com.example.choferpro

import android.util.Log

internal object FrameDiagnostics {
  private const val TAG = "CP_FRAME_DIAG"

  @Suppress("UNUSED_EXPRESSION", "TooGenericExceptionCaught")
  fun event(name: String, details: String) {
    try {
      // The tag is repeated in the message, and any Throwable is swallowed so that callers never
      // fail on logging.
      Log.i(TAG, "$TAG $name $details")
    } catch (_: Throwable) {
      // Logging failures are ignored.
    }
  }

  /**
   * Null maps to 0.
   */
  fun identity(value: Any?): Int = value?.let(System::identityHashCode) ?: 0

  fun thread(): String = Thread.currentThread().name
}
