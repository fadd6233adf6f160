/*
 * Holds a frame's width and height as one value.
 */
package com.example.choferpro

data class FrameDimensions(
  val width: Int,
  val height: Int,
)
