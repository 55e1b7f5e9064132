package cn.fenroren.okichat.android

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import cn.fenroren.okichat.start.ComposeScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// A tall screen, so the whole voice tab (every voice of the role's gender) is in view at once.
@Config(application = Application::class, qualifiers = "w360dp-h1800dp")
class AndroidVoiceSettingsContentTest {
    private val device = VoiceTestDevice()
    private val host = Robolectric.buildActivity(ComponentActivity::class.java).setup()

    @After
    fun tearDown() {
        host.pause().stop().destroy()
        device.close()
    }

    @Test
    fun aChosenSystemVoiceAndARecordedCloneAreSetOnTheServerAndKept() {
        val store = AndroidVoiceSettingsStore(AndroidEncryptedFileStore(device.app, "voice-settings-test", "voice_settings_test"))
        val saved = mutableListOf<AndroidVoiceSettings>()
        host.get().setContent {
            AndroidVoiceSettingsContent(
                accountId = device.account.accountId,
                profile = device.profile,
                role = device.role,
                palette = androidSettingsPalette(isDark = false),
                voiceSettingsStore = store,
                tokenProvider = device.auth,
                deviceName = "Robolectric",
                onVoiceSettingsChanged = { saved += it },
            )
        }
        val screen = ComposeScreen(host.get())
        assertTrue(screen.waitUntil(10_000) { screen.shows("音色状态已同步") })
        assertTrue(screen.tapText("Vivi"))
        assertTrue(screen.shows("替换为「Vivi」？"))
        assertTrue(screen.tapText("确认"))
        assertTrue(screen.waitUntil(10_000) { screen.shows("已切回系统音色") })
        assertEquals("zh_female_vv_uranus_bigtts", saved.last().systemVoiceId)

        // A reading shorter than ten seconds is refused before anything is uploaded.
        assertTrue(screen.tapText("开始录音"))
        device.say(4.0)
        assertTrue(screen.waitUntil(10_000) { screen.shows("完成录音 0:04") })
        assertTrue(screen.tapText("完成录音"))
        assertTrue(screen.shows("只录了 4 秒"))

        assertTrue(screen.tapText("开始录音"))
        device.say(11.0)
        assertTrue(screen.waitUntil(10_000) { screen.shows("完成录音 0:11") })
        assertTrue(screen.tapText("完成录音"))
        assertTrue(screen.waitUntil(10_000) { screen.shows("音色已克隆") })
        assertTrue(saved.last().cloneVoiceEnabled)
        assertEquals(saved.last(), store.load(device.account.accountId, device.profile.profileId, AndroidVoiceSettings(systemVoiceId = "")))
        assertTrue(screen.shows(AndroidVoiceSettingsContract.DEFAULT_CLONE_NAME))
    }
}
