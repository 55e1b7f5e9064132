/*
 * Runs the chat with the first Oki end to end under Robolectric. Each test signs in with one Oki,
 * launches MainActivity, opens the chat from home and drives it by visible text while
 * BackendStandIn answers. Results are checked three ways: on screen, in the encrypted chat and
 * notebook stores, and in the backend's records through ChatRoutes, AccountRoutes and AuthRoutes.
 * The helpers share the launched controller, activity and screen, and they need a signed-in oki
 * first. tearDown restores the time zone, rest sessions, activity and audio source after every
 * test.
 */
package cn.fenroren.okichat.android

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import cn.fenroren.okichat.backend.AccountRoutes
import cn.fenroren.okichat.backend.AuthRoutes
import cn.fenroren.okichat.backend.BackendStandIn
import cn.fenroren.okichat.backend.ChatRoutes
import cn.fenroren.okichat.start.ComposeScreen
import cn.fenroren.okichat.start.StartAccount
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.sin
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The chat with the first Oki, opened from home's 聊天 entry, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AndroidChatScreenTest {
    /**
     * Started as each test instance is built, so every test has its own backend before any
     * sign-in.
     */
    private val backend = BackendStandIn.start()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var oki: StartAccount.Oki
    private lateinit var activity: MainActivity
    private lateinit var screen: ComposeScreen

    /**
     * Kept so tearDown and the restart test can pause, stop and destroy the activity; it is null
     * until launchHome runs.
     */
    private var controller: ActivityController<MainActivity>? = null
    /**
     * The default time zone when the test is built, restored in tearDown because the teen mode
     * test changes it.
     */
    private val zone = TimeZone.getDefault()

    @After
    fun tearDown() {
        TimeZone.setDefault(zone)
        // Rest sessions are kept per profile for the process, so none outlives its test.
        AndroidComplianceSafetyCenter.resetRestSessionsForTest()
        // The screen's effects end with it, as the foreground chat sync does.
        controller?.pause()?.stop()?.destroy()
        // Clears the microphone source that the voice test installs.
        ShadowAudioRecord.clearSource()
    }

    /**
     * Taps 聊天 only after home's title has shown within 10 s.
     */
    private fun launchHome() {
        controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        activity = controller!!.get()
        screen = ComposeScreen(activity)
        assertTrue(screen.texts().toString(), screen.waitUntil(10_000) { screen.shows("aolinu 体验版") })
        assertTrue(screen.tapText("聊天"))
    }

    private fun openChat() {
        oki = StartAccount.signedInWithOneOki()
        launchHome()
        // Waits for the text inviting the person to talk to the Oki by name.
        assertTrue(screen.texts().toString(), screen.waitUntil { screen.shows("和${oki.displayName}说点什么") })
    }

    private fun send(text: String) {
        // Field 0 is the composer; both the typing and the send tap must succeed.
        assertTrue(screen.typeInto(0, text))
        assertTrue(screen.tapText("发送"))
    }

    private fun waitFor(text: String, millis: Long = 15_000) =
        assertTrue(screen.texts().toString(), screen.waitUntil(millis) { screen.shows(text) })

    /**
     * The backend account for the signed-in Oki; getValue throws if it is missing.
     */
    private fun account() = backend.state.accounts.getValue(oki.accountId)

    /**
     * Builds a new store for the account and profile on every call and loads its messages.
     */
    private fun stored(): List<AndroidChatMessage> = AndroidEncryptedChatStore(app, oki.accountId, oki.profileId).load()

    /** Picks [file] through the attachment menu's tile [tile], answering the document picker the launcher started. */
    private fun pick(tile: String, file: File) {
        assertTrue(screen.tapText("更多"))
        assertTrue(screen.tapText(tile))
        // The tile starts the document picker for a result. Its intent is checked, then answered
        // with the file's URI as if the person had chosen it.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        screen.advance(200)
    }

    @Test
    fun aMessageStreamsItsReplyWhichIsKeptInEncryptedHistory() {
        openChat()
        send("今天有点累")
        waitFor("你说的是：「今天有点累」")
        // The reply's history entry is saved apart from the on-screen text, so it is waited for
        // separately.
        assertTrue(screen.texts().toString(), screen.waitUntil { stored().any { it.sender == AndroidChatSender.OKI && it.text.contains("你说的是") } })
        val turn = ChatRoutes.conversation(account(), "conversation.${oki.profileId}").messages.map { it.getJSONObject("payload").getString("text") }
        assertTrue(turn.toString(), "今天有点累" in turn)

        // Flushing pending writes and dropping the memory caches makes the next load read only
        // what was persisted.
        AndroidEncryptedChatStore.flushPendingWritesSync()
        AndroidEncryptedChatStore.clearAllMemoryCaches()
        val kept = stored()
        assertTrue(kept.any { it.sender == AndroidChatSender.USER && it.text == "今天有点累" })
        assertTrue(kept.any { it.sender == AndroidChatSender.OKI && it.text.contains("你说的是：「今天有点累」") })
        // The raw preferences hold something, but the plain message must not appear in them.
        val onDisk = app.getSharedPreferences("okichat.secure.chat-history.v1", 0).all.values.joinToString()
        assertTrue(onDisk.isNotEmpty())
        assertFalse(onDisk.contains("今天有点累"))

        // After a restart the cloud sync brings the turn back from the server; it shows once.
        controller?.pause()?.stop()?.destroy()
        launchHome()
        // The cursor stands at "2" once both messages of the one turn, the person's and the reply,
        // have been synced.
        val cursor = AndroidPhysicalSyncScope(oki.accountId, oki.profileId).afterSequenceKey
        assertTrue(screen.waitUntil { app.getSharedPreferences("okichat.physical.chat-sync.v2", 0).getString(cursor, null) == "2" })
        // Exactly one of each shows that the synced turn merged with the local copy instead of
        // being added twice.
        assertEquals(1, stored().count { it.text == "今天有点累" })
        assertEquals(1, stored().count { it.text.contains("你说的是") })
    }

    @Test
    fun aSendThatFailsIsRetriedThenOfferedForRetry() {
        openChat()
        send("你好")
        waitFor("你说的是：「你好」")
        // Two refusals are absorbed by the automatic retries; three leave the retry row.
        ChatRoutes.failNext("/v1/chat", 2)
        send("第一句")
        waitFor("你说的是：「第一句」")
        ChatRoutes.failNext("/v1/chat", 3)
        send("第二句")
        waitFor("发送失败，点此重试")
        // Tapping the row sends again, and no failures are queued this time.
        assertTrue(screen.tapText("发送失败，点此重试"))
        waitFor("你说的是：「第二句」")
        assertFalse(screen.shows("发送失败，点此重试"))
    }

    @Test
    fun olderHistoryPagesInFromTheCloud() {
        oki = StartAccount.signedInWithOneOki()
        val conversation = ChatRoutes.conversation(backend.state.accounts.getValue(oki.accountId), "conversation.${oki.profileId}")
        (1..100).forEach { conversation.append(if (it % 2 == 0) "oki" else "user", "旧消息 $it 号", null, "chat") }
        launchHome()
        // The foreground sync brings the newest page; the older ones come as the thread reaches its top.
        waitFor("旧消息 100 号")
        // The oldest message is not stored yet, so it can only arrive by paging.
        assertTrue(stored().none { it.text == "旧消息 1 号" })
        // Six rounds of scrolling to the top and loading the earlier page bring in all 100
        // messages.
        repeat(6) {
            scrollThreadToTop()
            screen.tapText("加载更早的消息")
            screen.waitUntil { !screen.shows("正在加载更早的消息") }
        }
        assertEquals(100, stored().count { it.text.startsWith("旧消息") })
        scrollThreadToTop()
        assertTrue(screen.texts().toString(), screen.shows("旧消息 1 号"))
        // The end-of-history notice appears once no older page remains.
        assertTrue(screen.texts().toString(), screen.shows("没有更早的消息了"))
    }

    @Test
    fun aMessageIsDeletedAndALongOneOpensInTheReader() {
        openChat()
        // Twenty lines make the message long enough to show folded with an expand action.
        val long = (1..20).joinToString("\n") { "第 $it 行" }
        send(long)
        waitFor("你说的是")
        assertTrue(screen.tapText("展开全文"))
        waitFor("全文 · 共 ${long.length} 字")
        assertTrue(screen.tapText("复制全文"))
        waitFor("已复制")
        assertTrue(screen.tapText("关闭"))
        screen.advance(300)

        // Oki's reply repeats the first ten lines; the twelfth is the person's message alone.
        assertTrue(screen.scrollToText("第 12 行"))
        // A long press opens the menu of copy, select all and delete.
        assertTrue(screen.longPressText("第 12 行"))
        assertTrue(screen.texts().toString(), screen.shows("复制") && screen.shows("全选") && screen.shows("删除"))
        assertTrue(screen.tapText("删除"))
        assertTrue(screen.waitUntil { !screen.shows("展开全文") })
        // Exactly one id is recorded as deleted, and no stored message carries it.
        val removed = AndroidEncryptedChatStore.deletedMessageIds(app, oki.accountId, oki.profileId)
        assertEquals(1, removed.size)
        assertTrue(stored().none { it.id in removed })
    }

    @Test
    fun aPickedPhotoIsUploadedAndADrawingRequestBringsAPicture() {
        openChat()
        // A 32 by 24 PNG is written to the cache folder and picked as the photo.
        val photo = File(app.cacheDir, "cat.png").apply { writeBytes(png()) }
        pick("发图", photo)
        send("看看这张")
        waitFor("你说的是：「看看这张」")
        val sent = stored().first { it.text == "看看这张" }.attachments.single()
        assertEquals(AndroidAttachmentUploadStatus.UPLOADED, sent.uploadStatus)
        // The attachment is stored as uploaded, with a remote URL on the media service.
        assertTrue(sent.remoteUrl.orEmpty().startsWith("https://api.media-service.example/v1/objects/"))

        send("帮我画一只橘猫")
        waitFor("画好了：")
        // The drawn picture comes in the message whose source is image_worker and is flagged as
        // AI-generated.
        val drawn = stored().first { it.source == "image_worker" }.attachments.single()
        assertEquals(AndroidAttachmentKind.IMAGE, drawn.kind)
        assertEquals(true, drawn.aiGenerated)
    }

    @Test
    fun anUploadThatFailsKeepsThePhotoForARetry() {
        openChat()
        // Three failed upload inits make the photo's upload fail.
        ChatRoutes.failNext("/v1/uploads/init", 3)
        pick("发图", File(app.cacheDir, "dog.png").apply { writeBytes(png()) })
        send("发你一张")
        waitFor("附件上传失败")
        assertTrue(screen.tapText("知道了"))
        // After the notice is dismissed, the retry row sends again, and this time the photo is
        // uploaded.
        assertTrue(screen.tapText("发送失败，点此重试"))
        waitFor("你说的是：「发你一张」")
        assertEquals(AndroidAttachmentUploadStatus.UPLOADED, stored().first { it.text == "发你一张" }.attachments.single().uploadStatus)
    }

    @Test
    fun aFollowUpSentWhileAPhotoUploadsStillLeavesWhenTheUploadFails() {
        openChat()
        ChatRoutes.failNext("/v1/uploads/init", 3)
        pick("发图", File(app.cacheDir, "bird.png").apply { writeBytes(png()) })
        send("发你一张")
        // The follow-up is sent while the photo's upload is still going; it must still get its
        // reply once the failure is dismissed.
        send("还有一句")
        waitFor("附件上传失败")
        assertTrue(screen.tapText("知道了"))
        waitFor("你说的是：「还有一句」")
    }

    @Test
    fun aSongIsMadeAndAFailedOneIsMadeAgain() {
        openChat()
        send("给我写首歌吧")
        // Waits up to 20 s for any stored message with an audio attachment.
        assertTrue(screen.waitUntil(20_000) { stored().any { m -> m.attachments.any { it.kind == AndroidAttachmentKind.AUDIO } } })

        // One failed music job makes the second song fail; regenerating then brings a second audio
        // attachment.
        ChatRoutes.failNext("/v1/music/jobs", 1)
        send("再来一段音乐")
        waitFor("这段音乐没有做成")
        assertTrue(screen.tapText("重新生成"))
        assertTrue(screen.waitUntil(20_000) { stored().count { m -> m.attachments.any { it.kind == AndroidAttachmentKind.AUDIO } } == 2 })
    }

    @Test
    fun aDocumentIsWrittenAndAPickedOneIsRead() {
        openChat()
        send("帮我写一份文档：周末去爬山的计划")
        assertTrue(screen.waitUntil(15_000) {
            stored().any { m -> m.attachments.any { it.kind == AndroidAttachmentKind.LONG_TEXT && it.mimeType == "text/markdown" } }
        })

        // The file holds 15 characters, the count the reply reports.
        pick("文件", File(app.cacheDir, "notes.txt").apply { writeText("周六早上八点出发，带水和雨衣。") })
        send("总结一下")
        waitFor("这份文件共 15 个字")
    }

    @Test
    fun aHeldVoiceMessageIsSentAndAnswered() {
        // Microphone permission is granted up front, so no permission request interrupts the
        // recording.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            private var sample = 0
            // Fills each request with 16-bit little-endian samples of a sine wave: the low byte
            // first, then the high byte.
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // A voiced tone at the pace of a real microphone.
                try { TimeUnit.MILLISECONDS.sleep(10) } catch (_: InterruptedException) { Thread.currentThread().interrupt(); return 0 }
                for (i in 0 until sizeInBytes / 2) {
                    // Amplitude 9,000 out of 32,767, advancing 0.12 radians per sample.
                    val value = (sin(sample++ * 0.12) * 9_000).toInt()
                    audioData[offsetInBytes + 2 * i] = value.toByte()
                    audioData[offsetInBytes + 2 * i + 1] = (value shr 8).toByte()
                }
                return sizeInBytes
            }
        })
        openChat()
        assertTrue(screen.tapText("按住说话"))
        // The 2 s press records long enough to meet the minimum duration checked below.
        assertTrue(screen.longPressText("按住说话", 2_000))
        waitFor("我听到了你说的一段")
        val voice = stored().first { m -> m.sender == AndroidChatSender.USER && m.attachments.any { it.kind == AndroidAttachmentKind.AUDIO } }
        assertTrue(voice.attachments.single().durationSeconds!! >= AndroidVoiceMessageContract.MINIMUM_DURATION_SECONDS)
    }

    @Test
    fun anIdleChatGetsOneNudgeUnlessADraftOrTheSwitchHoldsItBack() {
        // Counts stored messages whose source starts with proactive_nudge:.
        fun nudges() = stored().count { it.source.orEmpty().startsWith("proactive_nudge:") }
        fun idle() {
            // Idles the main looper by three minutes, past the nudge wait, then gives the screen
            // time to catch up.
            ShadowLooper.idleMainLooper(3, TimeUnit.MINUTES)
            screen.advance(200)
        }
        // The wait starts once the whole reply is in.
        fun answered(words: String) = assertTrue(screen.waitUntil(15_000) {
            stored().any { it.sender == AndroidChatSender.OKI && it.text.replace(" ", "").contains("「$words」") }
        }).also { screen.advance(500) }
        openChat()
        send("今天去爬山了")
        answered("今天去爬山了")
        // A draft in the composer when the wait ends moves the nudge on.
        assertTrue(screen.typeInto(0, "还有"))
        idle()
        // No nudge arrives while a draft sits in the composer.
        assertEquals(0, nudges())
        assertTrue(screen.tapText("发送"))
        answered("还有")
        idle()
        // Once the draft is sent and answered, the next idle brings exactly one nudge quoting the
        // last words.
        waitFor("刚才说到「还有」，后来怎么样了？")
        assertEquals(1, nudges())
        // Oki does not nudge twice without the person speaking, nor at all with proactive messages off.
        idle()
        // With proactive messages off, the count stays at one even after the person speaks again.
        AndroidComplianceSafetyCenter.setAllowProactiveMessages(app, false)
        send("好的")
        answered("好的")
        idle()
        assertEquals(1, nudges())
    }

    @Test
    fun theCreationCardChoosesTheMusicTypeAndSendsARecentPlace() {
        oki = StartAccount.signedInWithOneOki()
        // Enables music and weather for this Oki and records Hangzhou as a recent weather place
        // before home launches.
        listOf("music", "weather").forEach { AndroidLittleWorldCapabilityStore.setCapabilityEnabled(app, it, oki.profileId, true, oki.accountId) }
        AndroidWeatherHistoryStore.record(app, oki.profileId, "杭州", oki.accountId)
        launchHome()
        waitFor("和${oki.displayName}说点什么")
        assertTrue(screen.tapText("音乐"))
        assertTrue(screen.tapText("发送"))
        waitFor("再在下方输入音乐主题")
        assertTrue(screen.texts().toString(), "输入音乐主题" in screen.texts())
        // The chosen type goes before the theme in the text that is sent.
        assertTrue(screen.tapText("动物音效"))
        send("雨夜")
        waitFor("做一首动物音效：雨夜")
        // The generated audio carries the animal_sfx pipeline.
        assertTrue(screen.waitUntil(20_000) { stored().any { m -> m.attachments.any { it.pipeline == "animal_sfx" } } })

        assertTrue(screen.tapText("天气"))
        // Tapping the recent place sends the weather request for it as the person's message.
        assertTrue(screen.tapText("杭州"))
        assertTrue(screen.waitUntil { stored().any { it.sender == AndroidChatSender.USER && it.text == "查一下杭州今天的天气" } })
    }

    @Test
    fun aChatIntentThatDoesNotSendLeavesItsTextInTheComposer() {
        openChat()
        // auto_send false leaves the text in the composer instead of sending it.
        app.sendBroadcast(Intent(ACTION_CHAT_INTENT).putExtra("text", "晚点再聊").putExtra("auto_send", false))
        // Delivers the broadcast on the main looper.
        ShadowLooper.idleMainLooper()
        waitFor("晚点再聊")
    }

    @Test
    fun dictationWithTheMicrophoneRefusedSaysWhy() {
        openChat()
        assertTrue(screen.tapText("语音转文字"))
        val request = shadowOf(activity).lastRequestedPermission
        // Answers the permission request with a denial.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        waitFor("需要麦克风权限才能使用语音转文字")
    }

    @Test
    fun aReportedReplyReachesTheServer() {
        openChat()
        send("你好")
        // The reply's row settles once the whole reply is kept.
        assertTrue(screen.waitUntil(15_000) { stored().any { it.sender == AndroidChatSender.OKI } })
        screen.advance(500)
        // Finds the reply's shown text with spaces ignored, then long-presses that exact text.
        val reply = screen.texts().first { it.replace(" ", "").contains("你说的是：「你好」") }
        assertTrue(screen.longPressText(reply))
        assertTrue(screen.texts().toString(), screen.tapText("举报"))
        waitFor("举报内容")
        assertTrue(screen.tapText("暴力血腥"))
        assertTrue(screen.tapText("提交"))
        assertTrue(screen.waitUntil(10_000) { !screen.shows("举报内容") })
        val okiId = stored().first { it.sender == AndroidChatSender.OKI }.id
        // Exactly one report matches the reply's id, and 暴力血腥 is sent as category violence.
        val report = AccountRoutes.reports.single { it.optString("message_id") == okiId }
        assertEquals("violence", report.getString("category"))
        assertEquals(oki.profileId, report.getString("profile_id"))
        assertEquals("已收到举报，将在 24 小时内核查处置", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun teenModeCountsEachTurnAndHoldsATurnBackAtItsDailyLimit() {
        // Noon on the device, away from teen mode's night pause.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - ZonedDateTime.now(ZoneOffset.UTC).hour)))
        openChat()
        // Teen mode turned on for the account with 45 s of today left; the first turn's usage ping brings it here.
        AccountRoutes.record(account()).apply {
            teenPin = "1234"
            usageDay = LocalDate.now(ZoneId.of("Asia/Shanghai"))
            // 40 × 60 − 45 = 2,355 s, which leaves 45 s of the 40-minute allowance for today in
            // Shanghai time.
            usedSecondsToday = 40 * 60 - 45
        }
        send("你好")
        waitFor("你说的是：「你好」")
        // Teen mode is enabled locally once a turn's usage ping brings back the account's state.
        assertTrue(screen.waitUntil { AndroidTeenModeStore.isEnabledState })
        // The server's count leaves one turn; that turn of the device's own spends the rest.
        send("再聊一句")
        waitFor("你说的是：「再聊一句」")
        send("还在吗")
        waitFor("今天的 40 分钟青少年模式陪伴时长已经用完啦")
        val said = ChatRoutes.conversation(account(), "conversation.${oki.profileId}").messages.map { it.getJSONObject("payload").getString("text") }
        // The held-back turn never reached the server's conversation.
        assertFalse(said.toString(), "还在吗" in said)
    }

    @Test
    fun twoHoursOfChatBringTheRestPromptAndCrisisWordsEndThePause() {
        oki = StartAccount.signedInWithOneOki()
        // The person has been chatting for three hours, the last turn a minute ago.
        val now = System.currentTimeMillis()
        // A window that started 10,800,000 ms (three hours) ago, with the last activity 60,000 ms
        // ago. It is stored under the profile in the compliance prefs before launch.
        val session = org.json.JSONObject().put("windowStartedAtMs", now - 3 * 3_600_000L).put("lastActivityAtMs", now - 60_000L)
        app.getSharedPreferences("okichat_compliance_prefs", 0).edit()
            .putString("okichat.compliance.restSessions.v1", org.json.JSONObject().put(oki.profileId, session).toString()).commit()
        launchHome()
        assertTrue(screen.texts().toString(), screen.waitUntil { screen.shows("和${oki.displayName}说点什么") })
        // The session's start brought the account's compliance policy.
        assertTrue(screen.waitUntil { AndroidTeenModeStore.isServerSyncedState })
        send("你好")
        waitFor("我嗓子有点累想眯 5 分钟啦")
        // The turn's usage reached the server.
        assertTrue(screen.waitUntil { AccountRoutes.record(account()).usedSecondsToday == 30 })
        assertTrue(screen.tapText("知道了"))
        // Crisis words end the rest pause, so the turn is answered and no sleepy note shows.
        send("我头晕")
        waitFor("你说的是：「我头晕」")
        assertFalse(screen.shows("有点困啦"))
    }

    @Test
    fun remindersAskedForInChatAreEachSetInTheNotebookAtTheirTime() {
        openChat()
        send("明天早上8点提醒我去跑步")
        waitFor("好的，明天早上8点提醒你去跑步。")
        send("提醒我43分钟后把阳台的被子收进来")
        waitFor("好的，43分钟后提醒你把阳台的被子收进来。")
        // 8:00 tomorrow in the device's zone, in epoch milliseconds, which the running task must
        // carry.
        val at = LocalDate.now().plusDays(1).atTime(8, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertTrue(screen.waitUntil {
            AndroidEncryptedNotebookStore(app, oki.accountId, oki.profileId).load().let { tasks ->
                tasks.size == 2 && tasks.any { it.title == "去跑步" && it.reminderAtEpochMillis == at }
            }
        })
        // One alarm for each of the two reminders.
        assertEquals(2, shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)
    }

    @Test
    fun theOtherPhonesUsePastTheDayBringsTheServersRestPromptOnTheNextTurn() {
        openChat()
        // The account's other phone signs in and pings 125 minutes of use today.
        val signIn = JSONObject().put("device_id", "other-phone").put("device_name", "Mate")
            .put("invite_code", AuthRoutes.record(account()).passcode).put("account_id", oki.accountId)
        val token = post("auth/device-token", null, signIn).getString("token")
        // 25 pings of 300 s make 7,500 s, the 125 minutes that the next turn's prompt names.
        repeat(25) { post("auth/compliance/usage-ping", token, JSONObject().put("delta_seconds", 300)) }
        send("你好")
        waitFor("已经连续陪伴 125 分钟啦")
    }

    @Test
    fun aRecallIsHeldThenAnsweredFromWhatWasSaidBefore() {
        openChat()
        send("周末去西湖划船了")
        waitFor("你说的是：「周末去西湖划船了」")
        send("你还记得西湖吗")
        // A holding message shows first, then the answer quoting the earlier turn.
        waitFor("让我想想")
        waitFor("想起来了，那次你对我说：「周末去西湖划船了」")
    }

    @Test
    fun aSongWhoseLyricsAreAskedForFirstComesAsALyricsDraft() {
        openChat()
        send("写一首关于夏天的歌，先给我看看歌词")
        assertTrue(screen.waitUntil(15_000) { stored().any { it.lyricsReview?.draftText?.contains("夏天") == true } })
        // A lyrics draft about summer is stored, and no audio has been made yet.
        assertTrue(stored().none { m -> m.attachments.any { it.kind == AndroidAttachmentKind.AUDIO } })
    }

    @Test
    fun theWeatherModeAnswersThePlacesWeather() {
        oki = StartAccount.signedInWithOneOki()
        AndroidLittleWorldCapabilityStore.setCapabilityEnabled(app, "weather", oki.profileId, true, oki.accountId)
        launchHome()
        assertTrue(screen.texts().toString(), screen.waitUntil { screen.shows("和${oki.displayName}说点什么") })
        assertTrue(screen.tapText("天气"))
        waitFor("想查哪里的天气？")
        send("杭州")
        waitFor("杭州今天")
    }

    @Test
    fun aTurnPastTheDaysTextRoundsIsRefusedWithTheQuotaNotice() {
        openChat()
        send("你好")
        waitFor("你说的是：「你好」")
        // The rest of the free day's rounds are spent elsewhere.
        AccountRoutes.record(account()).usedToday["text_chat_rounds"] = 50
        send("还在吗")
        waitFor("今天的免费额度刚好用完啦")
        // The refused turn is also left with the retry row.
        assertTrue(screen.shows("发送失败，点此重试"))
        assertTrue(ChatRoutes.conversation(account(), "conversation.${oki.profileId}").messages.none { it.toString().contains("还在吗") })
    }

    /** Scrolls the thread (the tallest scrollable) to its top. */
    private fun scrollThreadToTop(): Boolean {
        // The tallest node that accepts ScrollBy is taken as the thread; if there is none, the
        // function returns false.
        val thread = screen.nodes().filter { it.config.getOrNull(SemanticsActions.ScrollBy) != null }
            .maxByOrNull { it.size.height } ?: return false
        // Scrolls up by 100,000 px, so a single call reaches the top.
        thread.config[SemanticsActions.ScrollBy].action?.invoke(0f, -100_000f)
        screen.advance(300)
        return true
    }

    /** A small PNG in one colour. */
    private fun png(): ByteArray {
        // A 32 by 24 RGB image filled with one colour and encoded as PNG with ImageIO.
        val image = java.awt.image.BufferedImage(32, 24, java.awt.image.BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = java.awt.Color(0xE0, 0x8A, 0x3C)
        graphics.fillRect(0, 0, 32, 24)
        graphics.dispose()
        return ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "png", it) }.toByteArray()
    }

    @Test
    fun historyUnreadableWhileTheChatOpensIsKeptWhenTheNextTurnIsSaved() {
        oki = StartAccount.signedInWithOneOki()
        val earlier = AndroidChatMessage(text = "昨天的悄悄话", sender = AndroidChatSender.USER, timestampEpochMillis = System.currentTimeMillis() - 86_400_000L)
        AndroidEncryptedChatStore(app, oki.accountId, oki.profileId).save(listOf(earlier))
        AndroidEncryptedChatStore.flushPendingWritesSync()
        AndroidEncryptedChatStore.clearAllMemoryCaches()
        // The stored history cannot be read as the chat opens, and can be again once it is open.
        val history = app.getSharedPreferences("okichat.secure.chat-history.v1", 0)
        // The history entry whose key ends with this profile's id; its value is kept so it can be
        // put back later.
        val (key, encoded) = history.all.entries.single { it.key.endsWith(":${oki.profileId}") }
        // Replaces the entry with text the store cannot read, so the chat opens without the
        // earlier history.
        history.edit().putString(key, "unreadable").commit()
        launchHome()
        waitFor("和${oki.displayName}说点什么")
        // Puts the original back before the next save, which must keep the earlier message instead
        // of overwriting it.
        history.edit().putString(key, encoded as String).commit()
        send("你好")
        waitFor("你说的是：「你好」")
        send("再见")
        waitFor("你说的是：「再见」")
        AndroidEncryptedChatStore.flushPendingWritesSync()
        AndroidEncryptedChatStore.clearAllMemoryCaches()
        // All three messages survive: the earlier one and both new turns.
        assertTrue(stored().toString(), stored().map { it.text }.containsAll(listOf("昨天的悄悄话", "你好", "再见")))
    }

    @Test
    fun aRememberedRepaymentKeepsItsVerb() {
        openChat()
        send("记住还钱给小明")
        // The notebook task keeps the whole phrase 还钱给小明, verb included.
        assertTrue(screen.waitUntil {
            AndroidEncryptedNotebookStore(app, oki.accountId, oki.profileId).load().any { it.title == "还钱给小明" }
        })
    }

    @Test
    fun aLyricsDraftEditedInItsFieldIsTheOneConfirmed() {
        openChat()
        send("写一首关于夏天的歌，先给我看看歌词")
        waitFor("就用这版")
        // Edited, then confirmed straight away without 改好了 first.
        assertTrue(screen.typeInto(0, "夏天的风吹过海边"))
        assertTrue(screen.tapText("就用这版"))
        // The confirmed draft holds the edited text, not the one first proposed.
        assertTrue(stored().toString(), screen.waitUntil { stored().any { it.lyricsReview?.confirmed == true && it.lyricsReview.draftText == "夏天的风吹过海边" } })
    }
}
