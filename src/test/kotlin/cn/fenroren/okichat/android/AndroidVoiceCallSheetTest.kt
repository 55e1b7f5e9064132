package cn.fenroren.okichat.android

import android.app.Application
import android.net.ConnectivityManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import cn.fenroren.okichat.backend.VoiceRoutes
import cn.fenroren.okichat.start.ComposeScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AndroidVoiceCallSheetTest {
    private lateinit var device: VoiceTestDevice
    private val transcript = InMemoryChatStore()
    private var host: ActivityController<ComponentActivity>? = null
    private var closed = false

    @Before
    fun setUp() {
        device = VoiceTestDevice()
        VoiceRoutes.replySampleRate = 24_000
    }

    @After
    fun tearDown() {
        host?.pause()?.stop()?.destroy()
        device.close()
        VoiceRoutes.dropCalls()
    }

    private fun openSheet(): ComposeScreen {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { host = it }.get()
        val notebook = device.notebook()
        activity.setContent {
            AndroidVoiceCallSheet(
                accountId = device.account.accountId,
                profile = device.profile,
                role = device.role,
                voiceSettings = AndroidVoiceSettings(systemVoiceId = device.role.voiceId),
                authRepository = device.auth,
                deviceName = "Robolectric",
                transcriptStore = transcript,
                notebook = notebook,
                onBack = { closed = true },
            )
        }
        return ComposeScreen(activity)
    }

    private fun ComposeScreen.listening() = waitUntil(20_000) { shows("在听你说") }

    @Test
    fun aCallConnectsHearsTheMicShowsTheReplyAndEnds() {
        val screen = openSheet()
        assertTrue(screen.shows("接通中"))
        assertTrue(screen.listening())
        device.say(0.8)
        assertTrue(screen.waitUntil(15_000) { screen.shows("我听见你说了一段") })
        assertTrue(screen.shows("一段 0.8 秒的话"))
        assertTrue(screen.tapText("挂断"))
        assertTrue(screen.waitUntil(3_000) { closed })
        assertEquals(
            listOf(AndroidChatSender.OKI, AndroidChatSender.USER, AndroidChatSender.OKI),
            transcript.load().map { it.sender },
        )
        assertTrue(transcript.load()[1].text.contains("秒的话"))
    }

    @Test
    fun aDroppedSocketIsRedialledAndAWrongSampleRateRedialsToo() {
        val screen = openSheet()
        assertTrue(screen.listening())
        VoiceRoutes.dropCalls()
        assertTrue(screen.waitUntil(10_000) { screen.shows("通话已恢复") })
        assertTrue(screen.listening())
        // Reply audio labelled 16 kHz cannot be played: the call redials rather than play it.
        VoiceRoutes.replySampleRate = 16_000
        device.say(0.6)
        assertTrue(screen.waitUntil(20_000) { screen.shows("网络重连中") })
        VoiceRoutes.replySampleRate = 24_000
        assertTrue(screen.waitUntil(15_000) { screen.shows("通话已恢复") })
    }

    @Test
    fun spentQuotaPausesTheCallAndTopUpResumesIt() {
        VoiceRoutes.voice(device.account).secondsLeft = 0.3
        val screen = openSheet()
        assertTrue(screen.listening())
        device.say(0.6)
        assertTrue(screen.waitUntil(10_000) { screen.shows("语音额度已用完") })
        VoiceRoutes.voice(device.account).secondsLeft = null
        assertTrue(screen.tapText("继续聊"))
        assertTrue(screen.listening())
    }

    @Test
    fun aNetworkThatNeverReturnsEndsTheCallAfterNinetySeconds() {
        val screen = openSheet()
        assertTrue(screen.listening())
        val connectivity = device.app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setDefaultNetworkActive(false)
        shadowOf(connectivity).setActiveNetworkInfo(null)
        VoiceRoutes.dropCalls()
        assertTrue(screen.waitUntil(5_000) { screen.shows("网络暂断") })
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)
        screen.advance()
        assertTrue(screen.shows("网络暂断"))
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS)
        assertTrue(screen.waitUntil(3_000) { closed })
    }

    @Test
    fun aRefusedDeviceTokenFailsTheCall() {
        device.backend.state.revokeToken(device.token)
        val screen = openSheet()
        assertTrue(screen.waitUntil(20_000) { screen.shows("重新连接") })
        assertTrue(screen.shows("登录状态已失效"))
    }

    @Test
    fun aReminderTheServerAsksForIsWrittenToTheNotebook() {
        val notebook = device.notebook()
        var state = AndroidVoiceCallUiState()
        val session = with(device) {
            newVoiceCallSession(
                app, profile, role, AndroidVoiceSettings(systemVoiceId = role.voiceId), auth, "Robolectric", transcript, notebook, null,
                onState = { state = it }, onNotice = {}, onCapabilityEvent = {}, onSessionInvalidated = {},
            )
        }
        session.start()
        assertTrue(device.idleUntil { state.phase == AndroidVoiceCallPhase.LISTENING })
        session.sendUserText("提醒我10分钟后喝水")
        assertTrue(device.idleUntil { notebook.store.load().any { it.title == "喝水" } })
        val reminder = notebook.store.load().single()
        assertEquals(AndroidNotebookSource.USER_REMINDER, reminder.source)
        assertTrue(transcript.load().any { it.reminderTaskId == reminder.id })
        session.hangUp()
    }

}
