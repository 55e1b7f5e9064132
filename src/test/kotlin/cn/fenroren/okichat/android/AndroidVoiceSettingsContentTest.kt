/*
 * A single Robolectric test walks the voice tab of an Oki's settings on a VoiceTestDevice. It
 * previews and stops a system voice, picks it and confirms, and expects VoiceRoutes to record that
 * voice id. It then records a clone: a 4-second reading is refused, while an 11-second one is
 * uploaded to the server. The local voiceSettingsStore keeps the clone switched on alongside the
 * chosen system voice.
 */
package cn.fenroren.okichat.android

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import cn.fenroren.okichat.backend.VoiceRoutes
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

/** The 声音 tab of an Oki's settings, reached from home's 设置 entry. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AndroidVoiceSettingsContentTest {
    private val device = VoiceTestDevice()

    @After
    fun tearDown() = device.close()

    @Test
    fun aSystemVoiceIsPreviewedAndChosenAndARecordedCloneIsSetOnTheServerAndKept() {
        // Robolectric's player decodes nothing: each file it is handed plays for a second, as the tones do.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        val screen = device.launch()
        assertTrue(screen.tapText("设置"))
        device.tapExactly(screen, "声音")
        assertTrue(screen.texts().toString(), screen.waitUntil(10_000) { screen.shows("音色状态已同步") })
        assertTrue(screen.scrollToText("Vivi"))
        // Vivi's 试听 opens its preview from the assets; while it plays the button stops it.
        val nodes = screen.nodes()
        // Finds the node whose text includes "Vivi"; if none exists the index is -1 and drop below
        // throws.
        val vivi = nodes.indexOfFirst { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Vivi" } }
        // The preview button is the first node after Vivi's name with the 试听 description, so this
        // relies on node order following the row layout.
        val preview = nodes.drop(vivi).first { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("试听") }
        // The icon button has no text to tap by, so the tap goes to the centre of its bounds.
        screen.tap(preview.boundsInRoot.center.x, preview.boundsInRoot.center.y)
        assertTrue(screen.texts().toString(), screen.tapText("停止试听"))
        assertTrue(screen.tapText("Vivi"))
        assertTrue(screen.shows("替换为「Vivi」？"))
        assertTrue(screen.tapText("确认"))
        assertTrue(screen.waitUntil(10_000) { screen.shows("已切回系统音色") })
        // Checks on the server that the confirmed choice was stored as the account's voice id.
        assertEquals("zh_female_vv_uranus_bigtts", VoiceRoutes.voice(device.account).voiceId)

        // A reading shorter than ten seconds is refused before anything is uploaded.
        assertTrue(screen.scrollToText("开始录音"))
        assertTrue(screen.tapText("开始录音"))
        device.say(4.0)
        assertTrue(screen.waitUntil(10_000) { screen.shows("完成录音 0:04") })
        assertTrue(screen.tapText("完成录音"))
        // 4 seconds is under the ten-second minimum, so the sheet refuses it before anything is
        // uploaded.
        assertTrue(screen.shows("只录了 4 秒"))

        assertTrue(screen.tapText("开始录音"))
        // 11 seconds clears the minimum, so finishing sends the recording.
        device.say(11.0)
        assertTrue(screen.waitUntil(20_000) { screen.shows("完成录音 0:11") })
        assertTrue(screen.tapText("完成录音"))
        assertTrue(screen.waitUntil(10_000) { screen.shows("音色已克隆") })
        // The uploaded WAV reached the server's voice record.
        assertTrue(VoiceRoutes.voice(device.account).cloneWav != null)
        val kept = AndroidProductAppStores(device.app).voiceSettingsStore
            .load(device.oki.accountId, device.oki.profileId, AndroidVoiceSettings(systemVoiceId = ""))
        assertTrue(kept.cloneVoiceEnabled)
        assertEquals("zh_female_vv_uranus_bigtts", kept.systemVoiceId)
        assertTrue(screen.shows(AndroidVoiceSettingsContract.DEFAULT_CLONE_NAME))
    }
}
