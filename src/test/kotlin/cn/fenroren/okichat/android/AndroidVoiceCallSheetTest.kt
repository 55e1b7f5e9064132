/*
 * Robolectric tests of the voice call, driven through VoiceTestDevice, which launches a signed-in
 * app and feeds spoken audio of a given length to the microphone. VoiceRoutes switches steer the
 * server side: refusing calls, dropping open calls, changing the reply sample rate, quota seconds
 * left and the words it reports hearing. These switches are shared by every test, so tearDown puts
 * them back after each one. The tests cover captions ending up in the chat, mute and audio toggles
 * with a retried failed call, and quota pause and resume. They also cover theater stages started
 * from a page, reminders, redialling after drops, the limit on network loss, a session taken over
 * by another device, and restoring the audio mode when two engines overlap.
 */
package cn.fenroren.okichat.android

import android.media.AudioManager
import android.net.ConnectivityManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import cn.fenroren.okichat.backend.AuthRoutes
import cn.fenroren.okichat.backend.VoiceRoutes
import cn.fenroren.okichat.start.ComposeScreen
import cn.fenroren.okichat.start.StartWeb
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.time.Instant
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The call, opened from home's 通话 entry (or a page's stage request) on a signed-in phone. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AndroidVoiceCallSheetTest {
    /**
     * A new device per test instance; tearDown closes it.
     */
    private val device = VoiceTestDevice()

    @After
    fun tearDown() {
        // Closing the device and dropping calls first ends anything still open, then the shared
        // switches return to accepting calls at 24_000 Hz; without this a failure injected by one
        // test would carry into the next.
        device.close()
        VoiceRoutes.dropCalls()
        VoiceRoutes.refuseCalls = false
        VoiceRoutes.replySampleRate = 24_000
    }

    private fun call(): ComposeScreen = device.launch().also { home ->
        assertTrue(home.tapText("通话"))
    }

    /**
     * Waits up to 20_000 for the listening caption, which only shows once the call has connected.
     */
    private fun ComposeScreen.listening() = waitUntil(20_000) { shows("在听你说") }

    private fun ComposeScreen.home() = waitUntil(5_000) { shows("aolinu 体验版") }

    /** The level the call's mic meter shows. */
    private fun ComposeScreen.micLevel(): Float = nodes()
        .first { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains("麦克风音量") }
        .config[SemanticsProperties.ProgressBarRangeInfo].current

    @Test
    fun aCallFromHomeHearsTheMicShowsTheCaptionsAndEndsIntoTheChat() {
        val screen = call()
        assertTrue(screen.texts().toString(), screen.listening())
        device.say(0.8)
        // The meter is sampled on every poll and the maximum kept, because it may settle again
        // before the caption appears, and a single read afterwards could see 0.
        var loudest = 0f
        assertTrue(screen.waitUntil(15_000) {
            loudest = maxOf(loudest, screen.micLevel())
            screen.shows("我听见你说了一段")
        })
        assertTrue("$loudest", loudest > 0f)
        // The caption repeats the length of the speech that was fed in, here 0.8 seconds.
        assertTrue(screen.shows("一段 0.8 秒的话"))
        assertTrue(screen.tapText("挂断"))
        assertTrue(screen.home())
        // The call's turns were kept in the chat.
        assertTrue(screen.tapText("聊天"))
        assertTrue(screen.texts().toString(), screen.waitUntil(5_000) { screen.shows("我听见你说了一段 0.8 秒的话") })
    }

    @Test
    fun theMuteTogglesFlipAndRetryRedialsAFailedCall() {
        // With calls refused the first dial fails, and the sheet offers its retry button.
        VoiceRoutes.refuseCalls = true
        val screen = call()
        assertTrue(screen.texts().toString(), screen.waitUntil(30_000) { screen.shows("重新连接") })
        // Calls are accepted again before the retry is tapped, so the redial connects.
        VoiceRoutes.refuseCalls = false
        assertTrue(screen.tapText("重新连接"))
        assertTrue(screen.listening())
        assertTrue(screen.tapText("麦克风"))
        assertTrue(screen.shows("已静音"))
        // A muted microphone sends nothing and its meter stays still.
        device.say(0.6)
        screen.advance(1_500)
        // Exactly 0, not just small: a muted capture must not move the meter at all.
        assertEquals(0f, screen.micLevel())
        assertTrue(!screen.shows("一段 0.6 秒的话"))
        // Each toggle swaps its label to the off state, and tapping the muted label turns the
        // microphone back on.
        assertTrue(screen.tapText("背景音"))
        assertTrue(screen.shows("背景音关"))
        assertTrue(screen.tapText("扬声器"))
        assertTrue(screen.shows("听筒关"))
        assertTrue(screen.tapText("已静音"))
        assertTrue(screen.shows("麦克风"))
        assertTrue(screen.tapText("挂断"))
        assertTrue(screen.home())
    }

    @Test
    fun spentQuotaPausesTheCallAndTopUpResumesIt() {
        val screen = call()
        assertTrue(screen.listening())
        // Only 0.3 seconds of quota is left for the 0.6 seconds spoken next, so that turn runs the
        // quota out and the call pauses.
        VoiceRoutes.voice(device.account).secondsLeft = 0.3
        device.say(0.6)
        assertTrue(screen.texts().toString(), screen.waitUntil(10_000) { screen.shows("语音额度已用完") })
        // The quota limit is cleared before 继续聊 is tapped, so the resumed call can listen again.
        VoiceRoutes.voice(device.account).secondsLeft = null
        assertTrue(screen.texts().toString(), screen.tapText("继续聊"))
        assertTrue(screen.listening())
    }

    @Test
    fun aPageStartsACallOnATheaterStage() {
        val home = device.launch()
        // A stage request posted on the bus with stage "bedtime_2" and a blank scenario name opens
        // the call on that stage from home.
        AndroidStartVoiceCallWithStageBus.publish(device.app, AndroidStartVoiceCallWithStageEvent(stageId = "bedtime_2", scenarioName = ""))
        assertTrue(home.texts().toString(), home.waitUntil(5_000) { home.shows("《月光森林摇篮曲》") })
        assertTrue(home.shows("你：准备入眠的旅人"))
        // The stage's lighting reaches the renderer page.
        assertTrue(home.waitUntil(1_000) {
            // Looks through every WebView under the window for the "AndroidRenderer" bridge,
            // checking its pending command on each poll until one mentions theaterLighting.
            StartWeb.webViews(device.activity.window.decorView).any { view ->
                (shadowOf(view).getJavascriptInterface("AndroidRenderer") as? RendererEventBridge)?.takePendingCommand().orEmpty().contains("theaterLighting")
            }
        })
        // The opening script is acted, not quoted: the play opens on its first line.
        assertTrue(home.texts().toString(), home.waitUntil(20_000) { home.shows("夜风吹过松针") && home.shows("轮到你了！") })
    }

    @Test
    fun aStagesLightingReachesTheRendererWithItsContrast() {
        val home = device.launch()
        AndroidStartVoiceCallWithStageBus.publish(device.app, AndroidStartVoiceCallWithStageEvent(stageId = "bedtime_2", scenarioName = ""))
        assertTrue(home.texts().toString(), home.waitUntil(5_000) { home.shows("《月光森林摇篮曲》") })
        // The moonlit stage's lighting keeps its own contrast on the way to the renderer page.
        var contrast: Double? = null
        assertTrue(home.waitUntil(1_000) {
            contrast = StartWeb.webViews(device.activity.window.decorView).firstNotNullOfOrNull { view ->
                (shadowOf(view).getJavascriptInterface("AndroidRenderer") as? RendererEventBridge)?.takePendingCommand()
                    ?.let { runCatching { JSONObject(it).optJSONObject("theaterLighting") }.getOrNull() }
                    ?.optDouble("contrast")
            }
            contrast != null
        })
        // The expected value is the Float contrast for mood "star_night" widened to Double, while
        // the page's JSON carries a Double, so the two are compared within 1e-6 instead of
        // exactly.
        assertEquals(AndroidTheaterStageDirector.lightingCommandForMood("star_night").contrast.toDouble(), contrast!!, 1e-6)
    }

    @Test
    fun aReminderAskedForInACallIsWrittenToTheNotebookAndTheChat() {
        val screen = call()
        assertTrue(screen.listening())
        // Sets the words the server claims to have heard in the next turn, so it turns into a
        // reminder request.
        VoiceRoutes.heardWords = "提醒我10分钟后喝水"
        device.say(0.8)
        assertTrue(screen.waitUntil(15_000) { screen.shows("提醒已创建") })
        assertTrue(screen.tapText("挂断"))
        assertTrue(screen.home())
        assertTrue(screen.tapText("记事本"))
        device.tapExactly(screen, "提醒")
        assertTrue(screen.texts().toString(), screen.waitUntil(5_000) { screen.shows("喝水") })
        device.back(screen)
        assertTrue(screen.home())
        assertTrue(screen.tapText("聊天"))
        assertTrue(screen.texts().toString(), screen.waitUntil(5_000) { screen.shows("10分钟后提醒你喝水") })
    }

    @Test
    fun aDroppedSocketIsRedialledAndAWrongSampleRateRedialsToo() {
        val screen = call()
        assertTrue(screen.listening())
        // The open call is dropped on the server side while listening, and the sheet must
        // reconnect by itself.
        VoiceRoutes.dropCalls()
        assertTrue(screen.waitUntil(10_000) { screen.shows("通话已恢复") })
        assertTrue(screen.listening())
        // Reply audio labelled 16 kHz cannot be played: the call redials rather than play it.
        VoiceRoutes.replySampleRate = 16_000
        device.say(0.6)
        // The 16 kHz reply makes the call show it is reconnecting; the rate goes back to 24_000
        // before recovery is awaited.
        assertTrue(screen.waitUntil(20_000) { screen.shows("网络重连中") })
        VoiceRoutes.replySampleRate = 24_000
        assertTrue(screen.waitUntil(15_000) { screen.shows("通话已恢复") })
    }

    @Test
    fun aNetworkThatNeverReturnsEndsTheCallAfterNinetySeconds() {
        val screen = call()
        assertTrue(screen.listening())
        val connectivity = device.app.getSystemService(ConnectivityManager::class.java)
        // With no active network the call cannot redial after the drop, so it stays in its
        // network-lost state.
        shadowOf(connectivity).setDefaultNetworkActive(false)
        shadowOf(connectivity).setActiveNetworkInfo(null)
        VoiceRoutes.dropCalls()
        assertTrue(screen.waitUntil(5_000) { screen.shows("网络暂断") })
        // 60 seconds of looper time have passed and the call is still waiting.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)
        screen.advance()
        assertTrue(screen.shows("网络暂断"))
        // 31 more seconds make 91 in total, past the 90-second limit, so the call ends and home
        // shows again.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS)
        assertTrue(screen.waitUntil(3_000) { screen.shows("aolinu 体验版") })
    }

    @Test
    fun aCallRefusedSinceAnotherDeviceTookOverSignsOut() {
        val screen = device.launch()
        // Another device's session replaces this device's, so the call is refused; the screen may
        // show either the expired-session message or the signed-out welcome.
        AuthRoutes.replaceOtherSessions(device.account, AuthRoutes.Session("other-phone", "bind_other", "Other", Instant.now()))
        assertTrue(screen.tapText("通话"))
        assertTrue(screen.texts().toString(), screen.waitUntil(20_000) { screen.shows("登录状态已失效") || screen.shows("和你的 Oki 一起生活") })
    }

    @Test
    fun aCallAudioStartedWhileTheLastOneStillStopsHandsTheAudioModeBackAtTheEnd() {
        val audioManager = device.app.getSystemService(AudioManager::class.java)
        // Each call builds its own engine; the first one's capture is still busy with a frame when
        // it stops, so its cleanup is still running when the next call's audio starts.
        val busy = CountDownLatch(1)
        val engine = {
            VoiceDuplexAudioEngine(device.app, onCapturedFrame = {
                busy.countDown()
                val until = System.nanoTime() + 300_000_000L
                while (System.nanoTime() < until) Unit
            })
        }
        val first = engine().apply { start() }
        assertTrue(busy.await(5, TimeUnit.SECONDS))
        first.stop()
        // A second engine starts while the first one's cleanup may still be running, and then
        // stops at once.
        engine().apply { start() }.stop()
        // Whichever cleanup finishes last must leave the audio mode at MODE_NORMAL.
        assertTrue(device.idleUntil { audioManager.mode == AudioManager.MODE_NORMAL })
    }
}
