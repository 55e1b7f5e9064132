/*
 * Runnable that refreshes the text of a music or sound-effect placeholder message each second on a
 * Handler, until a shared AtomicBoolean marks the job finished. Each run works out elapsed seconds
 * from the start time, rewrites the matching message in the Compose list and posts itself again.
 * The first post has to come from the caller.
 */
package cn.fenroren.okichat.android

import android.os.Handler
import android.os.SystemClock
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean

class MusicProgressTicker(
    private val musicJobFinished: AtomicBoolean,
    private val musicProgressStartedAtMs: Long,
    private val isSFX: Boolean,
    private val action: AndroidServerCapabilityAction,
    private val store: ChatMessageStore,
    private val mainHandler: Handler,
    private val messages: MutableState<List<AndroidChatMessage>>,
    private val placeholderId: String,
) : Runnable {
    override fun run() {
        if (musicJobFinished.get()) return
        // Counts whole seconds since the start. For example, 2,500 ms gives 2, and anything under
        // 1,000 ms is raised to 1.
        val elapsedSec = ((SystemClock.elapsedRealtime() - musicProgressStartedAtMs) / 1000L)
            .toInt()
            .coerceAtLeast(1)
        // During the first second the placeholder text stays as it is.
        if (elapsedSec >= 2) {
            val statusText = if (isSFX) {
                "正在为你合成音效（已制作 ${elapsedSec}s）…"
            } else if (action.pipeline == "instrumental_music") {
                "正在为你编曲与合成纯音乐（约需 30~60 秒，已制作 ${elapsedSec}s）…"
            } else {
                "正在为你编曲与合成人声（约需 30~60 秒，已制作 ${elapsedSec}s）…"
            }
            // idx only decides whether to update. The map below matches on the same id and source
            // again.
            var idx = -1
            messages.value.forEachIndexed { i, m ->
                if (idx < 0 && m.id == placeholderId && m.source == "tool_small_music") {
                    idx = i
                }
            }
            if (idx in messages.value.indices) {
                messages.value = messages.value.map { m ->
                    if (m.id == placeholderId && m.source == "tool_small_music") {
                        m.copy(text = statusText)
                    } else {
                        m
                    }
                }
                // 只在第 2 秒及每 10 秒持久化一次，避免每秒写盘
                if (elapsedSec == 2 || elapsedSec % 10 == 0) {
                    // For example, ticks 2, 10, 20 and 30 save, and ticks 3 through 9 do not.
                    store.save(messages.value)
                }
            }
        }
        // Checked again so that a finish flagged during this run stops the loop without another
        // post.
        if (!musicJobFinished.get()) {
            mainHandler.postDelayed(this, 1_000L)
        }
    }
}
