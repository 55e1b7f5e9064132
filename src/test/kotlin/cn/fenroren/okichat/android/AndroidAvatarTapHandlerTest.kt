package cn.fenroren.okichat.android

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import cn.fenroren.okichat.start.ComposeScreen
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AndroidAvatarTapHandlerTest {
    @Test
    fun aTapOnTheAvatarBecomesARendererCommandAndThenReturnsToIdle() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val command = mutableStateOf<RendererCommand?>(null)
        val mood = AndroidOkiMoodEngine.state(AndroidOkiMoodKind.CALM, "在", "")
        activity.setContent {
            val scope = rememberCoroutineScope()
            val haptics = LocalHapticFeedback.current
            val handler = remember {
                AndroidAvatarTapHandler(
                    interaction = AndroidAvatarInteractionController(),
                    debounceJob = mutableStateOf<Job?>(null),
                    haptics = haptics,
                    scope = scope,
                    shakeReturnJob = mutableStateOf<Job?>(null),
                    commandSequence = mutableStateOf(0L),
                    rendererCommand = command,
                    actionReturnJob = mutableStateOf<Job?>(null),
                    mood = mood,
                    faceReturnJob = mutableStateOf<Job?>(null),
                    avatarMood = AndroidAvatarMood.NEUTRAL,
                )
            }
            Box(Modifier.fillMaxSize().pointerInput(Unit, handler))
        }
        val screen = ComposeScreen(activity)
        screen.tap(200f, 400f)
        // Nothing is sent before the debounce window closes.
        assertEquals(null, command.value)
        assertTrue(screen.waitUntil(1_000) { command.value != null })
        val reaction = command.value!!
        assertEquals(1L, reaction.sequence)
        assertTrue(reaction.bodyIntent, reaction.bodyIntent in setOf("greet", "ack"))
        assertTrue(reaction.toJson().contains("\"bodyIntent\":\"${reaction.bodyIntent}\""))
        // Once the reaction has played, the avatar is sent back to idle with a newer sequence.
        assertTrue(screen.waitUntil(6_000) { command.value?.sequence == 2L })
        assertEquals("idle", command.value!!.bodyIntent)
    }

    @Test
    fun tapsEscalateFromReactionsToDanceToAnnoyedToAngry() {
        val controller = AndroidAvatarInteractionController()
        var now = 1_000L
        fun batch(taps: Int): AndroidAvatarTapOutcome {
            repeat(taps) { assertTrue(controller.onTap(now, AndroidAvatarMood.NEUTRAL) is AndroidAvatarTapOutcome.AwaitDebounce) }
            return controller.resolvePending(now + 280, AndroidAvatarMood.NEUTRAL, 0.9)
        }
        // Three quick taps dance.
        assertEquals("dance_2", (batch(3) as AndroidAvatarTapOutcome.Render).bodyIntent)
        // During the dance a tap only flashes a face, and a second one within 900 ms is ignored.
        now += 1_000
        val flash = controller.onTap(now, AndroidAvatarMood.NEUTRAL) as AndroidAvatarTapOutcome.Render
        assertEquals(listOf(null, 1_600L), listOf(flash.bodyIntent, flash.returnAfterMillis))
        assertEquals(AndroidAvatarTapOutcome.Ignored, controller.onTap(now + 100, AndroidAvatarMood.NEUTRAL))
        // Pokes keep counting while less than 12 s apart: the fifth turns annoyed, the eighth angry.
        val outcomes = (3..8).map { now += 5_000; (batch(1) as AndroidAvatarTapOutcome.Render) }
        assertEquals("react_annoyed", outcomes[2].faceClip)
        assertEquals(listOf(null, "react_angry"), listOf(outcomes.last().bodyIntent, outcomes.last().faceClip))
        // More than 12 s without a poke and the score starts again.
        now += 13_000
        batch(1)
        assertEquals(1, controller.snapshot().pokeScore)
        // A long press soothes: listen, and the score is cleared.
        assertEquals("listen", controller.onLongPress(now + 3_000).bodyIntent)
        assertEquals(0, controller.snapshot().pokeScore)
    }
}
