/*
 * Tracks whether the camera should run. Every start or revoke bumps an epoch, so a callback
 * holding an older epoch is ignored.
 */
package cn.fenroren.okichat.android

class CameraRunIntentState {
    var desiredRunning: Boolean = false
        private set
    var epoch: Long = 0L
        private set

    @Synchronized
    fun beginStart(): Long {
        epoch += 1L
        desiredRunning = true
        return epoch
    }

    @Synchronized
    fun revoke(): Long {
        epoch += 1L
        desiredRunning = false
        return epoch
    }

    @Synchronized
    fun fail(startEpoch: Long): Long? = if (desiredRunning && epoch == startEpoch) revoke() else null

    @Synchronized
    fun permits(startEpoch: Long): Boolean = desiredRunning && epoch == startEpoch

    @Synchronized
    fun isCurrentRevocation(revokedEpoch: Long): Boolean = !desiredRunning && epoch == revokedEpoch
}
