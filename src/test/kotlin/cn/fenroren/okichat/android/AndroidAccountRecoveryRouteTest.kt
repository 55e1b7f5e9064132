package cn.fenroren.okichat.android

import android.content.Intent
import cn.fenroren.okichat.backend.AuthRoutes
import cn.fenroren.okichat.backend.BackendStandIn
import cn.fenroren.okichat.start.ComposeScreen
import cn.fenroren.okichat.start.StartAccount
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** A reinstalled app signs in to an account whose Oki lives on another phone and restores it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AndroidAccountRecoveryRouteTest {
    @Test
    fun aNewInstallRestoresTheOkiOnceTheOtherPhoneApproves() {
        val (accountId, token, _, screen) = signInOnANewPhone()
        val account = BackendStandIn.state.accounts.getValue(accountId)
        assertTrue(screen.waitUntil(10_000) { AuthRoutes.record(account).sessions.size == 2 })
        // The other phone lets this one in.
        val binding = AuthRoutes.record(account).sessions.values.first { it.deviceId != "other-phone" }.bindingId
        post("auth/devices/$binding/handover/approve", token, JSONObject())
        assertTrue(screen.texts().toString(), screen.waitUntil(30_000) { screen.shows("aolinu 体验版") && screen.shows("小宁") })
    }

    @Test
    fun backWhileTheRestoreWaitsReturnsToTheSignIn() {
        val (_, _, activity, screen) = signInOnANewPhone()
        assertTrue(screen.texts().toString(), screen.waitUntil(10_000) { !screen.shows("通行口令") })
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertTrue(screen.texts().toString(), screen.waitUntil { screen.shows("通行口令") })
        assertFalse(activity.isFinishing)
    }

    /**
     * The other phone signs in with an invite and publishes 小宁; this phone then signs in with the
     * same invite and the account id from MainActivity. Gives the account id, the other phone's
     * token, and this phone's activity and screen.
     */
    private fun signInOnANewPhone(): NewPhone {
        BackendStandIn.start()
        val invite = AuthRoutes.issueInvite()
        val otherPhone = post("auth/device-token", null, JSONObject().put("device_id", "other-phone").put("invite_code", invite))
        val accountId = otherPhone.getString("account_id")
        val token = otherPhone.getString("token")
        publishFirstOki(accountId, token)

        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val screen = ComposeScreen(activity)
        screen.advance(500)
        screen.tapText("通行口令")
        screen.typeInto(0, invite)
        screen.tapText("我已阅读并同意")
        screen.tapText("登录")
        assertTrue(screen.waitUntil { screen.shows("该通行口令需要填写内部账号ID") })
        screen.typeInto(1, accountId)
        screen.tapText("登录")
        return NewPhone(accountId, token, activity, screen)
    }

    private data class NewPhone(val accountId: String, val token: String, val activity: MainActivity, val screen: ComposeScreen)

    /** The other phone creates 小宁 and publishes her, as its creation flow would. */
    private fun publishFirstOki(accountId: String, token: String) {
        val provider = object : DeviceTokenProvider {
            override fun tokenForAuthenticatedRequest(forceRefresh: Boolean, rejectedToken: String?, deviceName: String, onComplete: (String?) -> Unit) =
                onComplete(token)
            override fun handleAuthenticatedRejection(code: String?) = Unit
        }
        val draft = requireNotNull(AndroidCreationProfileCatalog.reviewDraft("xiaoning")).toCreationDraft("你", "你", "friend")
        val store = AndroidPublishedAccountStore(AndroidEncryptedFileStore(RuntimeEnvironment.getApplication(), "other-phone.aes-v1", "other_phone_v1"))
        val outcome = StartAccount.await<AndroidCreationPublicationOutcome> { done ->
            AndroidCreationPublicationRepository(AuthenticatedHttpExecutor(provider), store)
                .publish(accountId, requireNotNull(AndroidBirthContractCompiler.compile(draft)), "你", "Other", done)
        }
        assertTrue(outcome.toString(), outcome is AndroidCreationPublicationOutcome.Published)
    }
}

/** Posts [body] to the stand-in's service API as another phone would, with its device [token] if any. */
internal fun post(path: String, token: String?, body: JSONObject): JSONObject {
    val request = Request.Builder().url("https://api.service.example/v1/$path")
        .header("x-oki-auth-contract", "installation-v1")
        .apply { if (token != null) header("x-oki-device-token", token) }
        .post(body.toString().toRequestBody("application/json".toMediaType())).build()
    return OkHttpClient().newCall(request).execute().use { JSONObject(it.body.string()) }
}
