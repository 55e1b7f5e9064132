package cn.fenroren.okichat.android

import android.Manifest
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.camera.core.StandInFrames
import cn.fenroren.okichat.backend.PhysicalPortalStandIn
import cn.fenroren.okichat.backend.PhysicalRoutes
import cn.fenroren.okichat.start.ComposeScreen
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w411dp-h891dp-xxhdpi")
class AndroidPhysicalOkiManagerTest {
    private val test = PhysicalTestAccount()
    private val account = test.account
    private val tokenProvider = test.tokenProvider
    private val profile = AndroidChatProfile(test.profileId, "conversation." + test.profileId, "小宁", JSONObject().put("roleId", "cat"))
    private val device = PhysicalRoutes.manufacture(appearanceRoleId = "cat")
    private var portal: PhysicalPortalStandIn? = null

    @Before
    fun pointThePortalAtItsStandIn() {
        portal = PhysicalPortalStandIn(device, mapOf("Home-2.4G" to "secret123", "Cafe" to "")).start()
        AndroidPhysicalSoftApClient.portalBaseUrl = portal!!.baseUrl
    }

    @After
    fun closePortal() {
        portal?.close()
        StandInFrames.backScene = null
    }

    private fun open(): ComposeScreen {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        activity.setContent { AndroidPhysicalOkiManager(account.accountId, profile, tokenProvider, onDismiss = {}) }
        return ComposeScreen(activity).also { it.advance(200) }
    }

    /** Resumes the onboarding at [step] with the device already scanned, as after leaving the app. */
    private fun resumeAt(step: OnboardingFlowStep): ComposeScreen {
        val resolved = AndroidPhysicalDevice(device.physicalDeviceId, device.model, device.appearanceRoleId, provisioningSsid = device.provisioningSsid)
        AndroidPhysicalOnboardingSessionCache.save(account.accountId, profile.profileId, step.name, true, resolved, device.qrPayload, "", false, emptyList(), false)
        return open()
    }

    private fun bound() = test.bind(org.robolectric.RuntimeEnvironment.getApplication(), device)

    private fun ComposeScreen.waitFor(text: String, millis: Long = 20_000) = assertTrue("no \"$text\" in ${texts()}", waitUntil(millis) { shows(text) })

    /** A closing dialog swallows a tap right after it, so the screen settles first. */
    private fun ComposeScreen.press(text: String) {
        advance(300)
        assertTrue("no \"$text\" to tap in ${texts()}", tapText(text))
    }

    private fun ComposeScreen.type(field: Int, text: String) = assertTrue("no field $field in ${texts()}", typeInto(field, text))

    @Test
    fun scanningTheDevicesQrCodeResolvesTheDevice() {
        val matrix = QRCodeWriter().encode(device.qrPayload, BarcodeFormat.QR_CODE, 360, 360)
        StandInFrames.backScene = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB).apply {
            for (x in 0 until width) for (y in 0 until height) setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        }
        val screen = open()
        screen.press("开始绑定")
        screen.press("扫码")
        screen.waitFor("为实体连接 Wi-Fi")
        screen.waitFor(device.provisioningSsid)
    }

    @Test
    fun wifiIsProvisionedThroughTheDevicesPortal() {
        val screen = resumeAt(OnboardingFlowStep.WIFI)
        screen.waitFor("Home-2.4G")
        screen.press("Home-2.4G")
        screen.type(1, "secret123")
        screen.press("下发 Wi-Fi 给实体")
        screen.waitFor("等待实体联网")
        assertEquals(listOf("Home-2.4G"), device.savedWifi.toList())
        assertTrue(device.online)
    }

    @Test
    fun pairingAndInitializationEndOnTheDashboard() {
        device.online = true
        val screen = resumeAt(OnboardingFlowStep.CONNECTING)
        screen.waitFor("进入实体主页", 60_000)
        screen.press("进入实体主页")
        screen.waitFor("嗨小奥")
        assertTrue(screen.shows("在线"))
        assertEquals(device.physicalDeviceId, AndroidPhysicalDataStore.boundDevices(org.robolectric.RuntimeEnvironment.getApplication()).single().physicalDeviceId)
    }

    @Test
    fun theWakeWordIsChangedFromTheDashboard() {
        bound()
        val screen = open()
        screen.waitFor("嗨小奥")
        screen.press("嗨小奥")
        screen.type(0, "你好小宁")
        screen.press("完成")
        screen.waitFor("你好小宁")
        assertTrue(screen.shows("设置成功"))
    }

    @Test
    fun aFirmwareUpdateIsStartedFromTheDashboard() {
        bound()
        val screen = open()
        screen.waitFor("升级固件")
        screen.press("升级固件")
        screen.waitFor("固件升级中")
        assertEquals("downloading", device.otaState)
    }

    @Test
    fun unbindingLeavesTheProfileWithoutADevice() {
        bound()
        val screen = open()
        screen.waitFor("解除绑定")
        screen.press("解除绑定")
        screen.waitFor("绑定实体小奥")
        assertTrue(AndroidPhysicalDataStore.boundDevices(org.robolectric.RuntimeEnvironment.getApplication()).none { it.physicalDeviceId == device.physicalDeviceId })
    }

    @Test
    fun aForeignQrCodeARefusedPasswordAndAnUnconfirmedPairingAreReported() {
        val screen = open()
        screen.press("开始绑定")
        screen.press("手动输入")
        screen.type(0, "https://example.com/not-a-device")
        screen.press("识别")
        screen.waitFor("这不是实体小奥的二维码")
        screen.press("手动输入")
        screen.type(0, "OKI:DEVICE:oki000000000000:0")
        screen.press("识别")
        screen.waitFor("未找到这台实体")

        val wifi = resumeAt(OnboardingFlowStep.WIFI)
        wifi.waitFor("Home-2.4G")
        wifi.press("Home-2.4G")
        wifi.type(1, "wrong-password")
        wifi.press("下发 Wi-Fi 给实体")
        wifi.waitFor("实体没有接受这组 Wi-Fi 信息")
        assertTrue(wifi.shows("为实体连接 Wi-Fi"))

        // The device shows the claim but nobody confirms it on the device.
        device.online = true
        device.confirmsClaims = false
        val pairing = resumeAt(OnboardingFlowStep.CONNECTING)
        pairing.waitFor("在实体上确认")
        var waited = 0
        while (!pairing.shows("暂未收到实体确认回执") && waited++ < 70) pairing.advance(1_000)
        pairing.waitFor("暂未收到实体确认回执")
    }
}
