/*
 * Checks the old phone's part of moving an account. A second device signs in through the API with
 * the account's passcode and id, and the signed-in home screen asks whether to let it in. After
 * approval and upload, the backend records consent and a sealed profile. The test then ends the
 * old session on the backend and expects home to report a sign-in elsewhere.
 */
package cn.fenroren.okichat.android

import android.content.Intent
import cn.fenroren.okichat.backend.AuthRoutes
import cn.fenroren.okichat.backend.BackendStandIn
import cn.fenroren.okichat.backend.ProfileRoutes
import cn.fenroren.okichat.start.ComposeScreen
import cn.fenroren.okichat.start.StartAccount
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The old phone's side of moving the account to a new one, on home. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AndroidAccountHandoverTest {
    @Test
    fun homeLetsANewPhoneInUploadsTheOkisAndIsSignedOutOnceThatPhoneTakesOver() {
        // The backend starts first, so the account and its Oki exist before MainActivity launches.
        BackendStandIn.start()
        val oki = StartAccount.signedInWithOneOki()
        val account = BackendStandIn.state.accounts.getValue(oki.accountId)
        // A new phone signs in with the invite and the account id; it waits for this one.
        val body = JSONObject().put("device_id", "new-phone").put("device_name", "Mate")
            .put("invite_code", AuthRoutes.record(account).passcode).put("account_id", oki.accountId)
        val request = Request.Builder().url("https://api.service.example/v1/auth/device-token")
            .header("x-oki-auth-contract", "installation-v1")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        // The reply is closed unread; the session this call creates is read back from AuthRoutes
        // instead.
        OkHttpClient().newCall(request).execute().close()
        val newPhone = AuthRoutes.record(account).sessions.getValue("new-phone")

        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val screen = ComposeScreen(activity)
        // Each failure message carries the screen's texts, so a miss shows what was on screen.
        assertTrue(screen.texts().toString(), screen.waitUntil(10_000) { screen.shows("「Mate」正在登录你的帐号") })
        screen.tapText("是")
        screen.tapText("同意上传")
        assertTrue(screen.texts().toString(), screen.waitUntil(15_000) { screen.shows("新设备已可以恢复角色") })
        // Both sides of the approval are on the backend: the new session's consent and the time
        // the profile was sealed.
        assertEquals("approved", newPhone.handoverConsent)
        assertNotNull(ProfileRoutes.record(account).sealedAt)
        screen.tapText("关闭")

        // The new phone takes over; home's next poll finds this session ended.
        AuthRoutes.replaceOtherSessions(account, newPhone)
        // The 21 s advance gives home's polling time to notice the ended session.
        screen.advance(21_000)
        assertTrue(screen.texts().toString(), screen.waitUntil(10_000) { screen.shows("已在其他设备登录") })
    }
}
