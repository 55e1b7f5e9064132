package cn.fenroren.okichat.android

import androidx.camera.core.StandInFrames
import cn.fenroren.okichat.backend.BackendStandIn
import cn.fenroren.okichat.backend.PhysicalPortalStandIn
import cn.fenroren.okichat.backend.PhysicalRoutes
import cn.fenroren.okichat.start.ComposeScreen
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Home's 实体 entry, from MainActivity: the onboarding wizard, the dashboard and unbinding. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AndroidPhysicalOkiManagerTest {
    private val backend = BackendStandIn.start()
    private val test = PhysicalTestAccount()
    /**
     * A fresh device is made for each test, because JUnit builds a new instance per test method.
     */
    private val device = PhysicalRoutes.manufacture(appearanceRoleId = "xiaoning")
    /**
     * The portal knows Home-2.4G with password secret123 and Cafe with an empty password. Its base
     * URL is set on the soft-AP client as soon as it starts.
     */
    private val portal = PhysicalPortalStandIn(device, mapOf("Home-2.4G" to "secret123", "Cafe" to "")).start()
        .also { AndroidPhysicalSoftApClient.portalBaseUrl = it.baseUrl }

    @After
    fun closePortal() {
        test.close()
        portal.close()
        // Cleared so that a QR image from one test is not seen by the camera in the next.
        StandInFrames.backScene = null
    }

    private fun openPhysical(): ComposeScreen = test.launchHome().also { it.press("实体") }

    @Test
    fun theOnboardingScansTheQrCodeProvisionsWifiAndPairsToTheDashboard() {
        val matrix = QRCodeWriter().encode(device.qrPayload, BarcodeFormat.QR_CODE, 360, 360)
        StandInFrames.backScene = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB).apply {
            for (x in 0 until width) for (y in 0 until height) setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        }
        val screen = openPhysical()
        screen.press("开始绑定")
        screen.press("扫码")
        // The Oki was created by the user, so no device wears its appearance.
        screen.waitFor("外观设定不匹配提示")
        screen.press("继续绑定")
        screen.waitFor("为实体连接 Wi-Fi")
        screen.waitFor("Home-2.4G")
        screen.press("Home-2.4G")
        screen.type(1, "secret123")
        screen.press("下发 Wi-Fi 给实体")
        screen.waitFor("进入实体主页", 60_000)
        // The portal saved exactly the chosen network, so the password was accepted.
        assertEquals(listOf("Home-2.4G"), device.savedWifi.toList())
        screen.press("进入实体主页")
        screen.waitFor("唤醒词")
        assertTrue(screen.shows("在线"))
        // The binding carries the Oki's name (its wake word) and the charge the device reports.
        assertTrue(screen.texts().toString(), screen.shows("嗨${test.oki.displayName}") && screen.shows("电量 ${device.batteryPercent}%"))
        // The bound device is also kept locally, as the only entry.
        assertEquals(device.physicalDeviceId, AndroidPhysicalDataStore.boundDevices(test.context).single().physicalDeviceId)
    }

    @Test
    fun aForeignQrCodeARefusedPasswordAndAnUnconfirmedPairingAreReportedAndRetried() {
        val screen = openPhysical()
        screen.press("开始绑定")
        // Three typed codes in turn: an ordinary URL, a device-shaped code with an unknown ID, and
        // the real payload. Each gives its own message, and only the last lets binding continue.
        val codes = listOf(
            "https://example.com/not-a-device" to "这不是实体小奥的二维码",
            "OKI:DEVICE:oki000000000000:0" to "未找到这台实体",
            device.qrPayload to "外观设定不匹配提示",
        )
        for ((code, answer) in codes) {
            screen.press("手动输入")
            screen.type(0, code)
            screen.press("识别")
            screen.waitFor(answer)
        }
        screen.press("继续绑定")

        screen.waitFor("Home-2.4G")
        screen.press("Home-2.4G")
        // A wrong password is refused, and the Wi-Fi step stays on screen for another try.
        screen.type(1, "wrong-password")
        screen.press("下发 Wi-Fi 给实体")
        screen.waitFor("实体没有接受这组 Wi-Fi 信息")
        assertTrue(screen.shows("为实体连接 Wi-Fi"))

        // The device shows the claim but nobody confirms it on the device; a retry once it is confirmed pairs.
        device.confirmsClaims = false
        screen.type(1, "secret123")
        screen.press("下发 Wi-Fi 给实体")
        screen.waitFor("在实体上确认")
        // Allows up to seventy seconds for the app to stop waiting on the device's confirmation
        // and offer a retry.
        screen.waitFor("暂未收到实体确认回执", 70_000)
        device.confirmsClaims = true
        screen.press("重试")
        screen.waitFor("进入实体主页", 30_000)
    }

    @Test
    fun theDashboardChangesTheWakeWordAndMotionAndStartsAFirmwareUpdate() {
        test.bind(device)
        val screen = openPhysical()
        screen.waitFor("升级固件")
        screen.press("嗨")
        screen.type(0, "你好小宁")
        screen.press("完成")
        screen.waitFor("你好小宁")
        assertTrue(screen.shows("设置成功"))

        screen.toggle("摇头点头动作")
        // The switch's effect is checked on the backend binding, where servoEnabled must become
        // false.
        assertTrue(screen.waitUntil(10_000) { !PhysicalRoutes.bindingOf(device)!!.servoEnabled })

        screen.press("升级固件")
        screen.waitFor("固件升级中")
        assertEquals("downloading", device.otaState)
    }

    @Test
    fun aWakeWordTheBackendRefusesIsNotReportedAsSet() {
        test.bind(device)
        val screen = openPhysical()
        screen.waitFor("设备管理")
        screen.press("设备管理")
        screen.waitFor("保存唤醒词")
        // Two characters are fewer than the device takes, so the backend refuses the word.
        screen.type(0, "小宁")
        screen.press("保存唤醒词")
        // The screen shows the saved-and-awaiting-confirmation message instead of the 设置成功 it
        // shows for an accepted word.
        screen.waitFor("设置已保存，等待实体确认")
    }

    @Test
    fun unbindingFromTheDashboardReturnsToTheWelcome() {
        test.bind(device)
        val screen = openPhysical()
        screen.waitFor("解除绑定")
        screen.press("解除绑定")
        screen.waitFor("绑定实体小奥")
        // Unbinding also removes the device from the locally bound list.
        assertTrue(AndroidPhysicalDataStore.boundDevices(test.context).none { it.physicalDeviceId == device.physicalDeviceId })
    }
}
