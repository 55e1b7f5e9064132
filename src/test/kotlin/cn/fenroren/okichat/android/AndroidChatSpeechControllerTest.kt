/*
 * Checks cloud dictation under Robolectric in two ways: on the chat screen, where the transcript
 * lands after text already typed, and directly through AndroidCloudAsrSpeechSession with the
 * callbacks the pages pass it. Both tests feed the microphone with device.say and then poll with a
 * timeout for the result.
 */
package cn.fenroren.okichat.android

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AndroidChatSpeechControllerTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own device, which
     * tearDown closes.
     */
    private val device = VoiceTestDevice()

    @After
    fun tearDown() = device.close()

    @Test
    fun dictationInTheChatComposerGoesAfterWhatIsTyped() {
        val screen = device.launch()
        assertTrue(screen.tapText("聊天"))
        assertTrue(screen.waitUntil(5_000) { screen.shows("说点什么") })
        assertTrue(screen.typeInto(0, "明天见"))
        // The chat dictates over the cloud recogniser: what the microphone hears goes after the typed words.
        assertTrue(screen.tapText("语音转文字"))
        device.say(0.8)
        // The expected text is the typed words, a space, then the transcript; the screen's texts
        // are the failure message.
        assertTrue(screen.texts().toString(), screen.waitUntil(10_000) { screen.shows("明天见 一段 0.8 秒的话") })
        // Tapping the same control a second time stops dictation, and the status text confirms it.
        assertTrue(screen.tapText("语音转文字"))
        assertTrue(screen.waitUntil { screen.shows("已停止语音转文字") })
    }

    @Test
    fun cloudDictationAsThePagesUseItCommitsWhatWasHeard() {
        val committed = mutableListOf<String>()
        // The session's start and stop are observed only through onActiveChanged, which this flag
        // mirrors.
        var active = false
        val session = AndroidCloudAsrSpeechSession(
            device.app, device.profile, device.role, device.auth, "Robolectric",
            onPartial = {}, onSegmentCommit = { committed += it }, onStatus = {}, onActiveChanged = { active = it },
        )
        session.start()
        assertTrue(device.idleUntil { active })
        device.say(0.8)
        assertTrue(device.idleUntil { committed.isNotEmpty() })
        // One utterance must yield exactly one committed segment, with no partial text mixed in.
        assertEquals(listOf("一段 0.8 秒的话"), committed)
        session.stop()
        assertTrue(device.idleUntil { !active })
    }
}
