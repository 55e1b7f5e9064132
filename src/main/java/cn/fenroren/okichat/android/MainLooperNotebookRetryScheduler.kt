/*
 * Posts each action to a Handler on the main Looper so it runs on the main thread after
 * delayMillis. The Handler is created on the first call.
 */
package cn.fenroren.okichat.android

import android.os.Handler
import android.os.Looper

internal class MainLooperNotebookRetryScheduler : AndroidNotebookRetryScheduler {
    private val handler: Handler by lazy { Handler(Looper.getMainLooper()) }

    override fun schedule(delayMillis: Long, action: () -> Unit) {
        handler.postDelayed({ action() }, delayMillis)
    }
}
