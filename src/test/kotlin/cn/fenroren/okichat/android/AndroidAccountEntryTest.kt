/*
 * Drives MainActivity's signed-out screens under Robolectric against BackendStandIn, checking that
 * a passcode sign-in, a phone registration and a code sign-in each reach the prompt for creating
 * the first Oki. Each test gets a fresh backend and a freshly launched activity from launch, taps
 * through the UI by its visible text, and reads the invites and codes it needs from AuthRoutes.
 * The private post helper acts as a second phone by calling the service API directly, so the
 * account already exists or is already bound before the screen acts.
 */
package cn.fenroren.okichat.android

import android.content.Intent
import cn.fenroren.okichat.backend.AuthRoutes
import cn.fenroren.okichat.backend.BackendStandIn
import cn.fenroren.okichat.start.ComposeScreen
import java.time.Instant
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The signed-out entry of MainActivity: each way in ends in the first-Oki creation. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AndroidAccountEntryTest {
    private lateinit var activity: MainActivity
    private lateinit var screen: ComposeScreen

    /**
     * Runs before every test, so each one starts with a new backend and a new activity; the 500 ms
     * advance gives the first screen time before the first tap.
     */
    @Before
    fun launch() {
        BackendStandIn.start()
        activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        screen = ComposeScreen(activity)
        screen.advance(500)
    }

    @Test
    fun passcodeOfAnAccountInUseAsksForItsAccountId() {
        val invite = AuthRoutes.issueInvite()
        // Another phone redeemed the invite first, so this one must also name the account.
        val accountId = post("auth/device-token", JSONObject().put("device_id", "other-phone").put("invite_code", invite))
            .getString("account_id")
        screen.tapText("通行口令")
        screen.typeInto(0, invite)
        screen.tapText("登录")
        // Signing in before ticking the agreement is held back with the agreement-required
        // message; after the tick, the same button goes on.
        assertTrue(screen.shows(AndroidComplianceLegalLinks.AGREEMENT_REQUIRED_MESSAGE))
        screen.tapText("我已阅读并同意")
        screen.tapText("登录")
        assertTrue(screen.waitUntil { screen.shows("该通行口令需要填写内部账号ID") })
        // Field 1 is the account id field that appeared after the prompt. A wrong id is refused
        // first, then the id returned by the other phone's redemption is accepted.
        screen.typeInto(1, "WRONGID1")
        screen.tapText("登录")
        assertTrue(screen.waitUntil { screen.shows("内部账号ID不匹配") })
        screen.typeInto(1, accountId)
        screen.tapText("登录")
        // The longer 10 s wait covers the sign-in and the move on to creating the first Oki.
        assertTrue(screen.waitUntil(10_000) { screen.shows("想要一个怎样的 OKI") })
    }

    @Test
    fun registrationSendsACodeOnceAMinuteAndOpensTheAgreements() {
        val phone = newPhone()
        screen.tapText("注册")
        screen.tapText("《隐私政策》")
        // The privacy-policy link starts an ACTION_VIEW activity, which the shadow records instead
        // of opening.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity?.action)
        screen.typeInto(0, phone)
        screen.tapText("获取验证码")
        assertTrue(screen.waitUntil { screen.shows("60 秒后重发") })
        // 1.1 s of advanced time takes the countdown from 60 to 59, so it counts once a second.
        screen.advance(1_100)
        assertTrue(screen.shows("59 秒后重发"))
        val code = requireNotNull(AuthRoutes.lastCode(phone))
        // Uses a six-digit code that cannot equal the issued one, so the first attempt must be
        // refused.
        screen.typeInto(1, if (code == "000000") "111111" else "000000")
        screen.tapText("我已阅读并同意")
        screen.tapText("注册并登录")
        assertTrue(screen.waitUntil { screen.shows("验证码不正确或已过期") })
        screen.typeInto(1, code)
        screen.tapText("注册并登录")
        assertTrue(screen.waitUntil(10_000) { screen.shows("想要一个怎样的 OKI") })
    }

    @Test
    fun codeSignInResendsAfterSixtySeconds() {
        val phone = newPhone()
        // Registers the phone through the API from another device first, so the code sign-in on
        // screen below is for an account that already exists.
        val codeId = post("auth/send-code", JSONObject().put("identifier", phone).put("scene", "register")).getString("code_id")
        post(
            "auth/register",
            JSONObject().put("identifier", phone).put("code", AuthRoutes.lastCode(phone)).put("code_id", codeId).put("device_id", "other-phone"),
        )
        screen.tapText("验证码登录")
        screen.typeInto(0, phone)
        screen.tapText("获取验证码")
        assertTrue(screen.waitUntil { screen.shows("60 秒后重发") })
        val first = AuthRoutes.lastCode(phone)
        // 62 s is past the 60 s countdown, so no countdown label is left.
        screen.advance(62_000)
        assertFalse(screen.shows("秒后重发"))
        // The stand-in's clock moves on with the minute the screen waited.
        AuthRoutes.clock = { Instant.now().plusSeconds(61) }
        try {
            screen.tapText("获取验证码")
            // A code different from the first one shows that the second request reached the
            // backend.
            assertTrue(screen.waitUntil { AuthRoutes.lastCode(phone) != first })
            screen.typeInto(1, requireNotNull(AuthRoutes.lastCode(phone)))
            screen.tapText("我已阅读并同意")
            screen.tapText("登录")
            assertTrue(screen.waitUntil(10_000) { screen.shows("想要一个怎样的 OKI") })
        } finally {
            // Restores the real clock even when an assertion fails, so later tests are not shifted
            // by 61 s.
            AuthRoutes.clock = Instant::now
        }
    }

    /**
     * Builds 139 followed by an eight-digit number from 10,000,000 to 99,999,998, so each test
     * most likely uses a phone that has not registered.
     */
    private fun newPhone(): String = "139" + (10_000_000 + (Math.random() * 89_999_999).toInt())

    /**
     * Sends body as JSON with the installation-v1 contract header and no device token, and parses
     * the reply body as JSON without checking the status.
     */
    private fun post(path: String, body: JSONObject): JSONObject {
        val request = Request.Builder().url("https://api.service.example/v1/$path")
            .header("x-oki-auth-contract", "installation-v1")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        return OkHttpClient().newCall(request).execute().use { JSONObject(it.body.string()) }
    }
}
