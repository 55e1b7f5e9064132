package cn.fenroren.okichat.android

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import cn.fenroren.okichat.backend.WebRoutes
import cn.fenroren.okichat.start.StartWeb
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** 小世界 as home opens it: the hall, its sheets and games, and what the pages ask of the app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AndroidLittleWorldHubScreenTest {
    private lateinit var walk: SkillsWalk
    private val app get() = walk.context
    private val oki get() = walk.oki
    private val activity get() = walk.activity
    private val screen get() = walk.screen

    /** Walks from home into 小世界 until the hall page is loaded from the installed packages. */
    private fun openWorld(): WebView {
        walk = SkillsWalk()
        assertTrue(screen.waitUntil { walk.webViews().any { it.url.orEmpty().contains("com-oki-world-hall") } })
        return walk.hall()
    }

    /** Leaving the account releases every kept WebView, as an account switch does. */
    @After
    fun leave() {
        AndroidWebViewInstanceGovernor.shared.evictAllKeepAliveAndResetEnvironment()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun pages() = walk.webViews()

    private fun page(packageHost: String) = pages().last { it.url.orEmpty().contains(packageHost) }

    private fun post(view: WebView, action: String, payload: JSONObject) = walk.post(view, action, payload)

    private fun call(view: WebView, action: String, payload: JSONObject) = walk.call(view, action, payload)

    private fun fetch(view: WebView, url: String) = StartWeb.fetch(view, url)!!

    @Test
    fun theHallServesItsSignedPackageAndOpensSheetsGamesAndTheStorefront() {
        val hall = openWorld()
        // The hall is the governor's kept master hall for this account and Oki.
        assertTrue(AndroidWebViewInstanceGovernor.shared.hasRetainedMasterHall("master_hall:master_hall:${oki.accountId}:${oki.profileId}"))
        val index = fetch(hall, "https://appassets.oki.local/com-oki-world-hall/ui/index.html")
        assertEquals(200, index.statusCode)
        assertTrue(index.data.readBytes().decodeToString().contains("小小世界"))
        // A path that climbs out of the hall's package is refused, even toward another package.
        assertEquals(403, fetch(hall, "https://appassets.oki.local/com-oki-world-hall/../com-oki-cap-life-board/ui/index.html").statusCode)
        // oki-asset: reads the app's bundled files by name.
        assertEquals("image/jpeg", fetch(hall, "oki-asset://audio/role_xiaoning.jpg").mimeType)

        // A package opens in the sheet over the hall, with its own page.
        assertEquals("com.oki.cap.life-board", call(hall, "navigation.openPackage", JSONObject().put("itemId", "travel_packing")).getJSONObject("result").getString("packageId"))
        assertTrue(screen.waitUntil { screen.shows("出行助手") && pages().any { it.url.orEmpty().contains("com-oki-cap-life-board/ui/index.html") } })
        assertTrue(screen.tapText("关闭"))
        assertTrue(screen.waitUntil { !screen.shows("出行助手") })

        // A game opens in the game container with the companion floating over it; the game's
        // page speaks through it and closes it.
        call(hall, "navigation.openPackage", JSONObject().put("itemId", "game_gomoku"))
        assertTrue(screen.waitUntil { screen.shows("五子棋") && screen.shows("我准备好了，一起玩吧") })
        val game = page("com-oki-game-gomoku")
        post(game, "game.bridgeMessage", JSONObject().put("type", "oki.intent").put("payload", JSONObject().put("intent", "cheer").put("utterance", "这步下得妙")))
        assertTrue(screen.waitUntil { screen.shows("这步下得妙") })
        post(game, "game.bridgeMessage", JSONObject().put("type", "game.closeRequested"))
        assertTrue(screen.waitUntil { !screen.shows("五子棋") })

        // A native feature the hall asks for opens the storefront on the tab it names.
        call(hall, "navigation.openNativeFeature", JSONObject().put("featureId", "games"))
        // Once the catalogue loads, each row keeps the description it serves.
        assertTrue(screen.waitUntil { screen.shows("游戏屋") && screen.shows("每次翻两张牌，记住位置，找齐成对的牌。") })
        activity.onBackPressed()
        assertTrue(screen.waitUntil { !screen.shows("记忆翻牌") })
    }

    @Test
    fun aPageHandsMijiaSignInACallAndAChatOverToTheApp() {
        val hall = openWorld()
        // The Mijia sign-in opens the authorize sheet; the redirect it reaches carries the code
        // that the bridge exchanges for the page.
        val requestId = post(hall, "oauth.startMijiaOAuth", JSONObject())
        assertTrue(screen.waitUntil { screen.shows("小米账号授权") })
        val redirect = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(AndroidMijiaSmartHomeStore.shared.oauthAuthorizeUrl).build()).execute()
            .use { it.header("Location")!! }
        val authorizeView = walk.allWebViews().first { it !is AndroidContainerWebView }
        shadowOf(authorizeView).webViewClient.onPageStarted(authorizeView, redirect, null)
        assertTrue(screen.waitUntil(10_000) {
            shadowOf(hall).lastEvaluatedJavascript.orEmpty().let { it.contains(requestId) && it.contains("\"accessToken\":\"mi_at_") }
        })
        assertFalse(screen.shows("小米账号授权"))

        // A stage call goes to the call sheet.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        call(hall, "navigation.startVoiceCallWithStage", JSONObject().put("scenarioId", "warm_sunshine_classroom"))
        assertTrue(screen.texts().toString(), screen.waitUntil { screen.shows("温柔耐心的播音导师") })
        assertTrue(screen.tapText("挂断"))
        assertTrue(screen.waitUntil { !AndroidVoiceCallRuntimeGuard.isVoiceCallActive() && screen.tapText("小世界") })
        screen.advance(300)

        // A chat request lands in the chat with its text ready.
        call(hall, "navigation.openChatWithIntent", JSONObject().put("itemId", "expense_ledger").put("initialText", "午饭花了 25 元"))
        assertTrue(screen.texts().toString(), screen.waitUntil { screen.shows("午饭花了 25 元") })
    }

    @Test
    fun theBridgeKeepsKvValuesSchedulesRemindersAndShares() {
        val hall = openWorld()
        assertTrue(call(hall, "kv.set", JSONObject().put("key", "streak").put("value", 3)).getJSONObject("result").getBoolean("ok"))
        AndroidWebLocalCollectionStore.clearMemoryKVCache()
        assertEquals(3, call(hall, "kv.get", JSONObject().put("key", "streak")).getInt("result"))
        call(hall, "kv.remove", JSONObject().put("key", "streak"))
        assertTrue(call(hall, "kv.get", JSONObject().put("key", "streak")).isNull("result"))

        // A reminder is kept, set on the alarm clock and, when it fires, posted as a notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val reminder = call(hall, "reminder.schedule", JSONObject().put("reminderId", "water").put("title", "喝水").put("delaySeconds", 60)).getJSONObject("result")
        assertEquals("water", reminder.getJSONObject("reminder").getString("id"))
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(notifications.any { shadowOf(it).contentTitle == "喝水" })
        assertEquals(1, call(hall, "reminder.list", JSONObject()).getJSONObject("result").getJSONArray("reminders").length())
        call(hall, "reminder.cancel", JSONObject().put("reminderId", "water"))
        assertEquals(0, call(hall, "reminder.list", JSONObject()).getJSONObject("result").getJSONArray("reminders").length())

        // A share goes to the system chooser with the page's text.
        assertTrue(call(hall, "device.share", JSONObject().put("title", "清单").put("text", "带伞")).getJSONObject("result").getBoolean("shared"))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        assertTrue((chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)).orEmpty().contains("带伞"))
    }

    @Test
    fun sessionEventsReachTheShownHallAndHttpGoesOnlyThroughAllowedPaths() {
        val hall = openWorld()
        assertTrue(screen.waitUntil { WebRoutes.sessionStreamCount(oki.accountId) > 0 })
        call(
            hall,
            "http.request",
            JSONObject().put("method", "POST").put("path", "/v1/little-world/companion/react").put("body", JSONObject().put("expression", "laugh")),
        )
        assertTrue(screen.waitUntil { AndroidTurnEffectsExecutor.shared.lastCharacterExpression == "laugh" })

        val proxied = call(
            hall,
            "http.request",
            JSONObject().put("method", "POST").put("path", "/v1/little-world/proxy")
                .put("body", JSONObject().put("url", "https://api.service.example/v1/little-world/web-assets/manifest").put("method", "GET")),
        ).getJSONObject("result")
        assertEquals(200, proxied.getInt("status"))
        assertEquals(1, proxied.getJSONObject("data").getJSONObject("data").getInt("schemaVersion"))
        assertEquals("disallowed_backend_path:/v1/oki/portrait", call(hall, "http.request", JSONObject().put("path", "/v1/oki/portrait")).getString("error"))
        // The hall holds no ai:complete scope, so the container AI endpoint stays closed to it.
        assertEquals(
            "backend_scope_denied:ai:complete",
            call(hall, "http.request", JSONObject().put("method", "POST").put("path", "/v1/little-world/container/ai-complete")).getString("error"),
        )
        assertEquals("disallowed_external_origin:example.org", call(hall, "http.request", JSONObject().put("url", "https://example.org/x")).getString("error"))
    }

    @Test
    fun aSessionTimerIsSetForTheTimeItAsksFor() {
        openWorld()
        assertTrue(screen.waitUntil { WebRoutes.sessionStreamCount(oki.accountId) > 0 })
        val at = (System.currentTimeMillis() / 1000 + 7_200) * 1000
        val timer = JSONObject().put("timerId", "tea").put("title", "泡茶").put("targetAt", java.time.Instant.ofEpochMilli(at).toString())
        WebRoutes.publishSessionEvent(oki.accountId, JSONObject().put("type", "turn_effects").put("turnEffects", JSONObject().put("sync_timer", timer)))
        val reminders = { AndroidWebReminderScheduler.list(app).getJSONArray("reminders") }
        assertTrue(screen.waitUntil { reminders().length() == 1 })
        assertEquals(at, reminders().getJSONObject(0).getLong("triggerAtMs"))
    }

    @Test
    fun aKvKeyAlreadyScopedToTheAccountNamesTheSameValue() {
        val hall = openWorld()
        call(hall, "kv.set", JSONObject().put("key", "${oki.accountId}:_account_:streak").put("value", 5))
        assertEquals(5, call(hall, "kv.get", JSONObject().put("key", "streak")).getInt("result"))
    }

    @Test
    fun aMotionForADeviceTheCloudNoLongerKnowsIsNotReportedAsDispatched() {
        val hall = openWorld()
        AndroidPhysicalDataStore.bindDevice(app, AndroidPhysicalBoundRecord("oki_unbound_elsewhere", "OKI-P2", "cat"))
        val reply = call(hall, "entity.sendMotion", JSONObject().put("motion", "wave")).getJSONObject("result")
        assertFalse(reply.getBoolean("dispatched"))
    }
}
