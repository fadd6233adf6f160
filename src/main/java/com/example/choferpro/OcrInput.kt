/*
 * Resource the owner releases when its request is rejected or removed.
 */
package com.example.choferpro

internal interface OcrInput { fun release() }
