package cn.fenroren.okichat.android

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import cn.fenroren.okichat.backend.BackendStandIn
import cn.fenroren.okichat.backend.BackendState
import cn.fenroren.okichat.backend.MijiaRoutes
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AndroidMijiaSmartHomeStoreTest {
    private val store = AndroidMijiaSmartHomeStore.shared

    @Test
    fun anAccountAuthorizedFromTheStorefrontsPanelSwitchesALightObeysTheChatAndUnbinds() {
        val walk = SkillsWalk()
        val screen = walk.screen
        walk.openStore(AndroidLittleWorldTab.CAPABILITY)
        assertTrue(screen.tapText("智能物联"))
        // The row's line, as its title also labels its switch.
        assertTrue(screen.tapText("设备清单 · 场景联动 · 语音智控"))
        assertTrue(screen.texts().toString(), screen.waitUntil { screen.shows("尚未连接米家账号") })
        assertTrue(screen.waitUntil { store.oauthAuthorizeUrl.contains("account.xiaomi.com") })
        assertTrue(screen.tapText("授权连接米家"))
        assertTrue(screen.waitUntil { screen.shows("小米账号授权") })

        // The authorize page sends the browser to the redirect URI with a code, which the sheet's
        // client takes as the callback.
        val redirect = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(store.oauthAuthorizeUrl).build()).execute()
            .use { it.header("Location")!! }
        val sheet = walk.allWebViews().single { shadowOf(it).webViewClient is AndroidMijiaOAuthWebViewClient }
        shadowOf(sheet).webViewClient.onPageStarted(sheet, redirect, null)
        assertTrue(screen.texts().toString(), screen.waitUntil { screen.shows("在线 4/5 台") && !screen.shows("小米账号授权") })
        // The sign-in counts the devices the Xiaomi cloud lists for the token's home.
        assertTrue(screen.texts().toString(), screen.shows("同步 5 台设备"))
        // The code was exchanged for a Xiaomi token, which the app keeps and drives the devices with.
        assertTrue(store.loadEncryptedCredential(walk.context)!!.optString("access_token").startsWith("mi_at_"))

        assertTrue(screen.waitUntil { screen.shows("客厅吸顶灯") })
        screen.advance(300)
        walk.tapInRowOf("客厅吸顶灯", "打开")
        assertTrue(screen.waitUntil(10_000) { MijiaRoutes.device(walk.account, "light.living.1")!!.isOn })

        // Said in the chat, the command switches the light off; its card opens the panel again.
        repeat(4) {
            if (!screen.shows("aolinu 体验版")) {
                @Suppress("DEPRECATION") walk.activity.onBackPressed()
                screen.advance(400)
            }
        }
        assertTrue(screen.texts().toString(), screen.tapText("聊天"))
        assertTrue(screen.waitUntil { screen.shows("和${walk.oki.displayName}说点什么") })
        walk.send("把客厅灯关了")
        assertTrue(screen.waitUntil(10_000) { !MijiaRoutes.device(walk.account, "light.living.1")!!.isOn })
        assertTrue(screen.texts().toString(), screen.waitUntil(15_000) { screen.tapText("米家全屋智控") })
        assertTrue(screen.texts().toString(), screen.waitUntil { screen.tapText("解除米家绑定") })
        assertTrue(screen.waitUntil { screen.shows("尚未连接米家账号") && walk.account.records["mijia.home"] == null })
    }

    @Test
    fun aCodeTheAuthorizePageNeverIssuedDoesNotBind() {
        val backend = BackendStandIn.start()
        val account = backend.state.newAccount()
        val context = RuntimeEnvironment.getApplication()
        signInForSkills(context, backend, account)
        var result: Boolean? = null
        store.exchangeOAuthCode(context, "http://homeassistant.local:8123/?code=C3_forged&state=x") { ok, _ -> result = ok }
        assertTrue(idleUntil { result != null })
        assertFalse(result!!)
        assertNull(account.records["mijia.home"])
        assertFalse(store.isMijiaIntent("我先关灯睡了"))
    }

    @Test
    fun aShortTurnOnLightCommandSwitchesTheLightOn() {
        val backend = BackendStandIn.start()
        val account = backend.state.newAccount()
        val context = RuntimeEnvironment.getApplication()
        signInForSkills(context, backend, account)
        store.refreshStatus(context, force = true)
        assertTrue(idleUntil { store.oauthAuthorizeUrl.contains("account.xiaomi.com") })
        val redirect = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(store.oauthAuthorizeUrl).build()).execute()
            .use { it.header("Location")!! }
        var result: Boolean? = null
        store.exchangeOAuthCode(context, redirect) { ok, _ -> result = ok }
        assertTrue(idleUntil { result != null && store.devices.isNotEmpty() })
        assertTrue(result!!)

        // The intent check accepts 开灯 on its own, so the command switches the light on.
        assertTrue(store.isMijiaIntent("开灯"))
        assertEquals("已向米家下发指令：打开「客厅吸顶灯」", store.executeNaturalLanguageCommand(context, "开灯"))
        assertTrue(idleUntil { MijiaRoutes.device(account, "light.living.1")!!.isOn })
    }

    @Test
    fun theSheetTakesOnlyItsRedirectUriWithTheStateItsAuthorizeRequestSentAsTheCallback() {
        val context = RuntimeEnvironment.getApplication()
        val (_, authorizeUrl, redirect) = authorizeForANewAccount(context)
        var taken: String? = null
        val client = AndroidMijiaOAuthWebViewClient(mutableStateOf(true), authorizeUrl, { _, code, _ -> taken = code }, store, context, {}, mutableStateOf(false))
        // A page of another address, or the callback of another authorize request, is not this sheet's.
        client.onPageStarted(null, redirect.replace("http://homeassistant.local:8123/", "https://account.xiaomi.com/pass/serviceLogin"), null)
        client.onPageStarted(null, redirect.substringBefore("&state=") + "&state=earlier", null)
        assertNull(taken)
        client.onPageStarted(null, redirect, null)
        assertEquals(Uri.parse(redirect).getQueryParameter("code"), taken)
    }

    @Test
    fun aCloudSyncShowsAnOnlineLightThatIsOffAsOffSoItsSwitchTurnsItOn() {
        val context = RuntimeEnvironment.getApplication()
        val (account, _, redirect) = authorizeForANewAccount(context)
        var result: Boolean? = null
        store.exchangeOAuthCode(context, redirect) { ok, _ -> result = ok }
        assertTrue(idleUntil { result == true && !store.isLoading })
        // With the device token refused, the status comes from the Xiaomi cloud's device list alone.
        BackendStandIn.start().state.revokeToken(AndroidDeviceAuthPersistence(context).cachedToken(System.currentTimeMillis() / 1000.0)!!)
        store.refreshStatus(context, force = true)
        assertTrue(idleUntil { !store.isLoading && store.miAccountNick == "小米米家实名账号" })
        assertFalse(store.devices.single { it.did == "light.living.1" }.isOn)
        store.controlDevice(context, did = "light.living.1", operation = "toggle")
        assertTrue(idleUntil { MijiaRoutes.device(account, "light.living.1")!!.isOn })
    }

    /** Signs a new account in and has the Xiaomi authorize page its status names issue a code; returns the account, that page's address and the redirect carrying the code. */
    private fun authorizeForANewAccount(context: Context): Triple<BackendState.Account, String, String> {
        val backend = BackendStandIn.start()
        val account = backend.state.newAccount().also { signInForSkills(context, backend, it) }
        store.refreshStatus(context, force = true)
        assertTrue(idleUntil { !store.isLoading })
        val authorizeUrl = store.oauthAuthorizeUrl
        val redirect = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(authorizeUrl).build()).execute()
            .use { it.header("Location")!! }
        return Triple(account, authorizeUrl, redirect)
    }
}
