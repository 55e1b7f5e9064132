package cn.fenroren.okichat.android

import android.app.Application
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AndroidChatSpeechControllerTest {
    private val device = VoiceTestDevice()

    @After
    fun tearDown() = device.close()

    @Test
    fun cloudDictationFillsTheComposerAfterWhatIsAlreadyTyped() {
        var draft = AndroidSpeechDraftUpdate("明天见", 3)
        var active = false
        val controller = AndroidChatSpeechController(
            device.app,
            onDraft = { draft = it },
            onStatus = {},
            onActiveChanged = { active = it },
            cloudAsrFactory = { partial, commit, status, activeChanged ->
                AndroidCloudAsrSpeechSession(
                    device.app, device.profile, device.role, device.auth, "Robolectric",
                    partial, commit, { status(it.orEmpty()) }, activeChanged,
                )
            },
        )
        controller.start(draft.text, draft.cursorOffset)
        assertTrue(device.idleUntil { active })
        device.say(0.8)
        assertTrue(device.idleUntil { draft.text == "明天见 一段 0.8 秒的话" })
        assertEquals(draft.text.length, draft.cursorOffset)
        controller.stop()
        assertTrue(device.idleUntil { !active })
    }
}
