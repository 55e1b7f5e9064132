/*
 * Times the gap between consecutive Choreographer frames and passes it, in milliseconds, to a
 * frame-health evaluator, forwarding any tier it reports to the callback. start posts the first
 * callback, doFrame re-posts itself while running, and stop ends the loop by clearing the flag and
 * removing the pending callback.
 */
package cn.fenroren.okichat.android

import android.util.Log
import android.view.Choreographer

internal class AndroidChatRenderHealthWatchdog(
    private val onTierChanged: (AndroidRenderHealthTier, Boolean) -> Unit
) : Choreographer.FrameCallback {
    private val evaluator = AndroidFrameHealthEvaluator()
    private var lastFrameNanos: Long = 0L
    private var running = false

    fun start() {
        if (running) return
        running = true
        lastFrameNanos = 0L
        runCatching { Choreographer.getInstance().postFrameCallback(this) }
    }

    fun stop() {
        running = false
        lastFrameNanos = 0L
        runCatching { Choreographer.getInstance().removeFrameCallback(this) }
    }

    override fun doFrame(frameTimeNanos: Long) {
        if (!running) return
        val previous = lastFrameNanos
        // The first frame after start only stores a timestamp, because start and stop reset it to
        // zero; a timestamp that does not increase is skipped too.
        if (previous > 0L && frameTimeNanos > previous) {
            val deltaMs = (frameTimeNanos - previous).toDouble() / 1_000_000.0
            evaluator.onFrameDeltaMs(deltaMs)?.let { (tier, changed) ->
                if (changed) {
                    Log.w("ChatWatchdog", "degrade tier=$tier deltaMs=${deltaMs.toInt()}")
                }
                onTierChanged(tier, changed)
            }
        }
        lastFrameNanos = frameTimeNanos
        runCatching { Choreographer.getInstance().postFrameCallback(this) }
    }
}
