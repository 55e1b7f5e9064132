/*
 * Ends the character's part in a voice call: it marks the shared flag inactive and, when theater
 * or environment lighting was in use, posts a renderer command that clears the lighting and
 * returns the body to idle.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class AndroidVoiceCallCharacterDisposable(
    private val active: AtomicBoolean,
    private val theaterLighting: SetTheaterLighting?,
    private val envLighting: JSONObject?,
    private val commandSequenceDelegate: MutableIntState,
    private val rendererCommandDelegate: MutableState<RendererCommand>,
) : DisposableEffectResult {
    /**
     * Without either lighting value, only the flag changes and no command is posted.
     */
    override fun dispose() {
        active.set(false)
        if (theaterLighting != null || envLighting != null) {
            // The new command gets a sequence one above the last, so it differs from every earlier
            // command.
            val nextCommandSequence = commandSequenceDelegate.intValue + 1
            commandSequenceDelegate.intValue = nextCommandSequence
            rendererCommandDelegate.value =
                RendererCommand.clearTheaterLighting(
                    sequence = commandSequenceDelegate.intValue.toLong(),
                    bodyIntent = "idle",
                )
        }
    }
}
