/*
 * Holds the mutable state of one pooled renderer entry: errors, access time, frames, ownership and
 * waiters.
 */
package cn.fenroren.okichat.android

import androidx.compose.ui.graphics.ImageBitmap

interface WarmRendererPoolNode {
  val key: String
  var hasError: Boolean
  var lastAccessEpochMs: Long
  var lastFrame: ImageBitmap?
  var lastReadyEvent: RendererEvent?
  var inUse: Boolean
  var ownerToken: Any?
  val readyWaiters: MutableList<(RendererEvent) -> Unit>
}
