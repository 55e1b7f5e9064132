package cn.fenroren.okichat.android

import android.content.Context
import android.widget.Toast

/**
 * Carries a web page's "start a voice call on this stage" request to the screen that opens the
 * call sheet, through AndroidWorldEventBus.startVoiceCallHandler. With no such screen shown the
 * request cannot be served, and the person is told so.
 */
internal object AndroidStartVoiceCallWithStageBus {
    fun publish(context: Context, event: AndroidStartVoiceCallWithStageEvent) {
        val handler = AndroidWorldEventBus.startVoiceCallHandler
        if (handler != null) {
            handler(event)
            return
        }
        runCatching {
            Toast.makeText(context, "暂时无法从这里开始通话，请回到首页再试", Toast.LENGTH_SHORT).show()
        }
    }
}
