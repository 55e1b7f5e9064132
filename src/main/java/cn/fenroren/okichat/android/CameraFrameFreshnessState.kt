/*
 * Holds the latest frame capture time under a lock, so the analysis and main threads can record,
 * clear and check it.
 */
package cn.fenroren.okichat.android

/**
 * 记录最近一帧的采集时间；超过 maximumAgeNanos 的帧视为不新鲜。
 */
class CameraFrameFreshnessState(private val maximumAgeNanos: Long = 2_000_000_000L) {
    var capturedAtNanos: Long? = null
        private set

    @Synchronized
    fun recordCapture(monotonicNanos: Long) {
        capturedAtNanos = monotonicNanos
    }

    @Synchronized
    fun invalidate() {
        capturedAtNanos = null
    }

    @Synchronized
    fun isFresh(monotonicNanos: Long): Boolean {
        val capturedAt = capturedAtNanos ?: return false
        // Clock readings earlier than the capture count as stale. With the default window, a
        // capture at 1s stays fresh through 3s.
        return monotonicNanos >= capturedAt && monotonicNanos - capturedAt <= maximumAgeNanos
    }
}
