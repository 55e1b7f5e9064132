/*
 * Plays a scripted voice call on the main thread. start() puts the state machine into connecting,
 * then schedules timed steps for listening, one user utterance and a two-part OKI reply, and
 * pushes every change to onState. Finished transcript turns are appended to the message store. A
 * generation counter ties each step to the start() that posted it, so restarts and hangUp()
 * discard stale steps.
 */
package cn.fenroren.okichat.android

import android.os.Handler
import android.os.Looper

internal class FixtureAndroidVoiceCallController(
    private val transcriptStore: ChatMessageStore,
    private val onState: (AndroidVoiceCallUiState) -> Unit,
    private val onNotice: (String) -> Unit = {},
) : AndroidVoiceCallControlling {
    private val handler = Handler(Looper.getMainLooper())
    private var machine = AndroidVoiceCallStateMachine(callSessionId = "fixture-call-1")
    // Bumped by each start() and by hangUp(); a scheduled step runs only while this still equals
    // the value captured when the step was posted.
    private var generation = 0L
    private var closed = false
    private var worldFrameProvider: AndroidWorldFrameProvider? = null
    // Stays -1 until updateWorldCamera is first called, and lets late frame callbacks from an
    // earlier camera update be ignored.
    private var cameraGeneration = -1L

    override val currentState: AndroidVoiceCallUiState
        get() = machine.state

    override fun start() {
        if (closed) return
        // For example, the first start() moves generation from 0 to 1 and a retry moves it to 2,
        // so steps still queued from the first call are skipped.
        val startedGeneration = generation + 1L
        generation = startedGeneration
        machine.markConnecting()
        publish()
        // Steps fire at fixed delays from this call, from 650 ms to 4,900 ms, and each is followed
        // by publish().
        schedule(startedGeneration, 650L) { machine.markPreparing() }
        schedule(startedGeneration, 1_300L) { machine.markListening() }
        schedule(startedGeneration, 2_300L) { machine.observeAsrPartial("你现在能听见我吗") }
        schedule(startedGeneration, 2_850L) {
            machine.observeAsrFinal("你现在能听见我吗？")
            flushTranscript()
        }
        schedule(startedGeneration, 3_650L) { machine.observeOkiText("能听见，", responseDone = false) }
        schedule(startedGeneration, 4_150L) {
            machine.observeOkiText("我在这里。", responseDone = true)
            flushTranscript()
        }
        schedule(startedGeneration, 4_900L) {
            machine.finishReply()
            flushTranscript()
        }
    }

    override fun retry() {
        if (!closed && machine.state.phase == AndroidVoiceCallPhase.FAILED) start()
    }

    override fun setMicMuted(muted: Boolean) {
        if (closed) return
        machine.setMicMuted(muted)
        publish()
    }

    override fun setBackgroundMuted(muted: Boolean) {
        if (closed) return
        machine.setBackgroundMuted(muted)
        publish()
    }

    override fun setOutputMuted(muted: Boolean) {
        if (closed) return
        machine.setOutputMuted(muted)
        publish()
    }

    override fun setWorldFrameProvider(provider: AndroidWorldFrameProvider?) {
        worldFrameProvider = provider
    }

    override fun updateWorldCamera(active: Boolean, cameraGeneration: Long, lens: CameraLens) {
        if (closed) return
        this.cameraGeneration = cameraGeneration
        machine.setWorld(active = active, lens = lens)
        publish()
        if (active) {
            worldFrameProvider?.captureFrame(cameraGeneration) { frame ->
                if (!closed && this.cameraGeneration == cameraGeneration) {
                    onNotice(if (frame == null) "相机已开启，正在等待稳定画面。" else "看世界画面已就绪。")
                }
            }
        }
    }

    override fun announce(text: String) {
        if (!closed && text.isNotBlank()) onNotice(text.trim())
    }

    override fun hangUp() {
        if (closed) return
        // Setting closed and bumping generation both stop pending steps before the state ends, the
        // remaining turns are flushed and the final state is published.
        closed = true
        generation += 1L
        machine.end()
        flushTranscript()
        publish()
    }

    override fun close() = hangUp()

    private fun schedule(expectedGeneration: Long, delayMillis: Long, action: () -> Unit) {
        handler.postDelayed({
            // Drops steps left over from a closed or restarted call.
            if (closed || generation != expectedGeneration) return@postDelayed
            action()
            publish()
        }, delayMillis)
    }

    private fun flushTranscript() {
        val turns = machine.takeReadyTranscriptTurns()
        // Empty batches skip the archive, and a false result from append only raises a notice.
        if (turns.isNotEmpty() && !AndroidVoiceTranscriptArchive.append(transcriptStore, turns)) {
            onNotice("通话文字暂未安全保存。")
        }
    }

    private fun publish() = onState(machine.state)
}
