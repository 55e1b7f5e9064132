/*
 * Contract for asynchronous frame capture; the result arrives through a callback that may carry
 * null.
 */
package cn.fenroren.okichat.android

/**
 * 按给定的相机代次抓取一帧，结果通过 [onComplete] 回调。
 */
internal interface AndroidWorldFrameProvider {
    fun captureFrame(expectedCameraGeneration: Long, onComplete: (AndroidWorldCameraFrame?) -> Unit)
}
