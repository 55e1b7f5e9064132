package cn.fenroren.okichat.android

import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import cn.fenroren.okichat.start.WorkerThreadSleepClock
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [WorkerThreadSleepClock::class])
class AndroidChatSpeechControllerTest {
    private val device = VoiceTestDevice()

    @After
    fun tearDown() = device.close()

    @Test
    fun dictationInTheChatComposerGoesAfterWhatIsTyped() {
        // The phone's speech recogniser service.
        val recogniser = ComponentName("com.example.speech", "com.example.speech.Recogniser")
        shadowOf(device.app.packageManager).addServiceIfNotPresent(recogniser)
        shadowOf(device.app.packageManager).addIntentFilterForService(recogniser, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        val screen = device.launch()
        assertTrue(screen.tapText("聊天"))
        assertTrue(screen.waitUntil(5_000) { screen.shows("说点什么") })
        assertTrue(screen.typeInto(0, "明天见"))
        assertTrue(screen.tapText("语音转文字"))
        val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("一起吃饭")) }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
        screen.advance()
        assertTrue(screen.texts().toString(), screen.shows("明天见 一起吃饭"))
        assertTrue(screen.shows("已记录，正在继续听"))
        assertTrue(screen.tapText("语音转文字"))
        assertTrue(screen.shows("已停止语音转文字"))
    }

    @Test
    fun cloudDictationAsThePagesUseItCommitsWhatWasHeard() {
        val committed = mutableListOf<String>()
        var active = false
        val session = AndroidCloudAsrSpeechSession(
            device.app, device.profile, device.role, device.auth, "Robolectric",
            onPartial = {}, onSegmentCommit = { committed += it }, onStatus = {}, onActiveChanged = { active = it },
        )
        session.start()
        assertTrue(device.idleUntil { active })
        device.say(0.8)
        assertTrue(device.idleUntil { committed.isNotEmpty() })
        assertEquals(listOf("一段 0.8 秒的话"), committed)
        session.stop()
        assertTrue(device.idleUntil { !active })
    }
}
