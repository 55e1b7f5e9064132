/*
 * Posts each action to a Handler on the main Looper, so it runs on the main thread after
 * delayMillis.
 */
package cn.fenroren.okichat.android

import android.os.Handler
import android.os.Looper

internal class MainAndroidImageWorkerPollScheduler : AndroidImageWorkerPollScheduler {
    private val handler = Handler(Looper.getMainLooper())

    override fun schedule(delayMillis: Long, action: () -> Unit) {
        handler.postDelayed({ action() }, delayMillis)
    }
}
