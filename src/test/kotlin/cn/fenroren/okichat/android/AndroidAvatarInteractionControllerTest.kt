package cn.fenroren.okichat.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A tap on home's avatar becoming a renderer command is shown through MainActivity in AndroidCreationFlowScreenTest. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AndroidAvatarInteractionControllerTest {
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
