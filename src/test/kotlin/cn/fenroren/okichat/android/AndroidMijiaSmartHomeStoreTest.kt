package cn.fenroren.okichat.android

import android.webkit.WebView
import androidx.compose.runtime.mutableStateOf
import cn.fenroren.okichat.backend.BackendStandIn
import cn.fenroren.okichat.backend.MijiaRoutes
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AndroidMijiaSmartHomeStoreTest {
    private val backend = BackendStandIn.start()
    private val account = backend.state.newAccount()
    private val context = RuntimeEnvironment.getApplication()
    private val profileId = "p-" + account.accountId
    private val store = AndroidMijiaSmartHomeStore.shared

    @Before
    fun signIn() = signInForSkills(context, backend, account)

    @Test
    fun anAccountAuthorizedInTheSheetControlsADeviceFromAChatTurnAndUnbinds() {
        store.refreshStatus(context, force = true)
        assertTrue(idleUntil { !store.isLoading && store.oauthAuthorizeUrl.contains("account.xiaomi.com") })
        assertFalse(store.bound)

        // The authorize page sends the browser to the redirect URI with a code, which the sheet's
        // client takes as the callback.
        val redirect = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(store.oauthAuthorizeUrl).build()).execute()
            .use { it.header("Location")!! }
        var dismissed = false
        AndroidMijiaOAuthWebViewClient(mutableStateOf(true), null, store, context, { dismissed = true }, mutableStateOf(false))
            .onPageStarted(WebView(context), redirect, null)
        assertTrue(idleUntil { store.bound && dismissed })
        assertEquals(5, store.totalDevices)

        val outcome = AndroidLittleWorldCapabilityStore.evaluateChatTurnWithNaturalLanguage(context, "帮我把客厅吸顶灯打开", null, null, profileId)!!
        val card = (outcome.card as AndroidLifeSkillCardPayload.DynamicCloud).payload
        assertEquals("iot_mijia_home", card.capabilityId)
        assertTrue(card.secondaryText, card.secondaryText.contains("客厅吸顶灯"))
        assertTrue(idleUntil { MijiaRoutes.device(account, "light.living.1")!!.isOn })

        store.unbindAccount(context)
        assertTrue(idleUntil { !store.isLoading && !store.bound })
        assertTrue(idleUntil { account.records["mijia.home"] == null })
    }

    @Test
    fun aCodeTheAuthorizePageNeverIssuedDoesNotBind() {
        var result: Boolean? = null
        store.exchangeOAuthCode(context, "http://homeassistant.local:8123/?code=C3_forged&state=x") { ok, _ -> result = ok }
        assertTrue(idleUntil { result != null })
        assertFalse(result!!)
        assertNull(account.records["mijia.home"])
        assertFalse(store.isMijiaIntent("我先关灯睡了"))
    }
}
