/*
 * Tests AndroidLifeSkillCoordinator turning chat lines into skill cards: expenses, parcels, care
 * reminders, gift memos and travel packing. Some tests go through the full app with SkillsWalk and
 * the chat screen, while others call the shared coordinator directly after signIn. Card storage is
 * checked by building a second coordinator through its non-public constructor, which has no memory
 * cache and so must read the stored JSON. The file also holds two helpers other tests use:
 * signInForSkills, which stores a device token, and idleUntil, which pumps the main looper.
 */
package cn.fenroren.okichat.android

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import cn.fenroren.okichat.backend.BackendStandIn
import cn.fenroren.okichat.backend.BackendState
import cn.fenroren.okichat.backend.SkillRoutes
import cn.fenroren.okichat.start.ComposeScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AndroidLifeSkillCoordinatorTest {
    private val context = RuntimeEnvironment.getApplication()
    private val coordinator = AndroidLifeSkillCoordinator.shared
    /**
     * These are lateinit because only tests that call signIn set them; the SkillsWalk tests use
     * walk.account instead.
     */
    private lateinit var account: BackendState.Account
    private lateinit var profileId: String

    private fun signIn() {
        // Each call starts the backend and makes a new account, so every test that signs in has
        // its own profile.
        val backend = BackendStandIn.start()
        account = backend.state.newAccount()
        profileId = "p-" + account.accountId
        signInForSkills(context, backend, account)
        coordinator.attachContext(context)
    }

    @Test
    fun anExpenseSaidInChatIsRecordedInTheCloudAndShownAsACardUnderTheReply() {
        val walk = SkillsWalk("聊天")
        val screen = walk.screen
        assertTrue(screen.texts().toString(), screen.waitUntil { screen.shows("和${walk.oki.displayName}说点什么") })
        walk.send("午饭花了35元")
        // The wait is 15 seconds because the card appears only after the reply; the amount 35 is
        // shown with two decimals.
        assertTrue(screen.texts().toString(), screen.waitUntil(15_000) { screen.shows("午饭 · ¥35.00") })
        assertTrue(screen.shows("随手记账"))
        // Checks the server side: the expense_ledger_entries collection holds an entry with amount
        // 35.0 and the same title.
        assertTrue(screen.waitUntil {
            SkillRoutes.collections(walk.account)["expense_ledger_entries"]?.values.orEmpty()
                .any { it.payload.optDouble("amount") == 35.0 && it.payload.optString("title") == "午饭" }
        })

        // A reminder with a number in it and a tracking number are no expenses.
        for (line in listOf("提醒我5天后交燃气费", "帮我查一下快递 YT7788990011223")) {
            walk.send(line)
            // Comparing with spaces removed lets the echoed line match whether or not it keeps the
            // space before the tracking number.
            assertTrue(screen.waitUntil(15_000) { screen.texts().any { it.replace(" ", "").contains("你说的是：「${line.replace(" ", "")}」") } })
        }
        // There is still exactly one entry, so neither the reminder's 5 nor the tracking number's
        // digits were read as an amount.
        assertEquals(1, SkillRoutes.collections(walk.account)["expense_ledger_entries"]!!.size)
        assertTrue(screen.texts().toString(), screen.waitUntil { screen.shows("查快递") })
    }

    @Test
    fun aParcelAskedAboutWithTheExpressChipShowsTheQuerysResultInItsCard() {
        val walk = SkillsWalk("聊天")
        val screen = walk.screen
        // The phone is bound first so the parcel query can run, and tapping the express chip makes
        // a bare tracking number count as a parcel question.
        assertTrue(AndroidExpressTrackerStore.bindPhoneDirect(walk.context, walk.oki.profileId, "13812345678").isSuccess)
        assertTrue(screen.texts().toString(), screen.waitUntil { screen.tapText("快递") })
        walk.send("JT5566778899001")
        assertTrue(screen.texts().toString(), screen.waitUntil(15_000) { screen.shows("快递包裹 · 运输中") })
        assertTrue(screen.shows("快件已从始发地分拨中心发出"))
    }

    @Test
    fun aStoredCardOutlivesTheMemoryCacheAndAStagedCardAttachesOnlyOnce() {
        signIn()
        val card = AndroidLifeSkillCardPayload.TravelPacking(
            AndroidTravelPackingChecklist(destination = "成都", days = 3, items = listOf(AndroidTravelPackingItem(name = "雨伞", category = "随身好物"))),
        )
        // setCard stores the card under message m-1, scoped to this profile and account.
        coordinator.setCard(card, "m-1", profileId, account.accountId, context)
        // A new coordinator has no memory cache, so it reads the stored JSON back.
        val reread = AndroidLifeSkillCoordinator::class.java.getDeclaredConstructor().apply { isAccessible = true }
            .newInstance().card("m-1", profileId, account.accountId, context) as AndroidLifeSkillCardPayload.TravelPacking
        assertEquals(listOf("成都", "雨伞"), listOf(reread.checklist.destination, reread.checklist.items.single().name))

        // The staged card is keyed by user turn u-2; the first attach takes it, so the second
        // reply for the same turn gets none.
        coordinator.stageCardForUserTurn("u-2", card)
        val first = AndroidChatMessage(text = "a", sender = AndroidChatSender.OKI)
        val second = AndroidChatMessage(text = "b", sender = AndroidChatSender.OKI)
        coordinator.attachStagedOrDetectedCardIfNeeded("u-2", "x", first, profileId)
        coordinator.attachStagedOrDetectedCardIfNeeded("u-2", "x", second, profileId)
        // The account id is left to its default in these lookups, which go to the shared
        // coordinator that attached the card.
        assertEquals(card, coordinator.card(first.id, profileId, context = context))
        assertNull(coordinator.card(second.id, profileId, context = context))
    }

    @Test
    fun anExpenseCardOfAnEmptyLedgerIsStoredToo() {
        signIn()
        // A ledger card with every field null must still be stored and read back equal by value.
        val card = AndroidLifeSkillCardPayload.ExpenseLedger(latestEntryId = null, lastTitle = null, lastAmount = null, lastCategory = null)
        coordinator.setCard(card, "m-empty", profileId, account.accountId, context)
        // A new coordinator has no memory cache, so it reads the stored JSON back.
        val reread = AndroidLifeSkillCoordinator::class.java.getDeclaredConstructor().apply { isAccessible = true }
            .newInstance().card("m-empty", profileId, account.accountId, context)
        assertEquals(card, reread)
    }

    @Test
    fun aBillDaySaidInChatIsListedInTheCareReminderSheet() {
        signIn()
        // A bill due in three days lands on the anniversary tab under a rent title, and the
        // sheet's row shows 3 days left.
        val card = coordinator.evaluateTurn(context, "提醒我3天后交房租", AndroidLifeSkillCapability.CARE_REMINDER, profileId)!!.card
            as AndroidLifeSkillCardPayload.CareReminder
        assertEquals(listOf("anniversary", "房租缴纳提醒"), listOf(card.activeTab, card.title))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The sheet is composed alone with no-op callbacks, so only its rendering is checked.
        activity.setContent { AndroidLifeSkillDetailSheet(card, profileId, onDismiss = {}, onDraft = {}) }
        val screen = ComposeScreen(activity)
        assertTrue(screen.texts().toString(), screen.waitUntil { screen.shows("房租缴纳提醒 · 生活缴费 · 还有 3 天") })
        assertTrue(screen.shows("三天内到期 1 项"))
    }

    @Test
    fun aGiftMemoKeepsAFriendsAllergyButNotTheUsersOwn() {
        signIn()
        // An allergy the user states about themselves yields no outcome at all, while one stated
        // about their mother is kept as a taboo on that person.
        assertNull(coordinator.evaluateTurn(context, "我自己对牛奶过敏", AndroidLifeSkillCapability.GIFT_MEMO, profileId))
        val outcome = coordinator.evaluateTurn(context, "记一下我妈喜欢丝巾，对芒果过敏", AndroidLifeSkillCapability.GIFT_MEMO, profileId)!!
        val person = (outcome.card as AndroidLifeSkillCardPayload.GiftMemo).state.person
        assertTrue(person.taboos.toString(), "对芒果过敏" in person.taboos)
    }

    @Test
    fun aFifteenDayTripToBeihaiIsPackedForFifteenDaysAtTheBeach() {
        signIn()
        // The Chinese numeral for fifteen must parse to 15 days, a count that carries into the
        // clothing line as 15 sets, and the beach destination adds swimwear.
        val card = coordinator.evaluateTurn(context, "帮我准备去北海玩十五天的行李", AndroidLifeSkillCapability.TRAVEL_PACKING, profileId)!!.card
            as AndroidLifeSkillCardPayload.TravelPacking
        val names = card.checklist.items.map { it.name }
        assertEquals(listOf("北海", 15), listOf(card.checklist.destination, card.checklist.days))
        assertTrue(names.toString(), "换洗衣物 15套" in names && "泳衣 & 沙滩拖鞋" in names)
    }
}

/** Issues a device token for [account] and stores it the way sign-in leaves it. */
internal fun signInForSkills(context: android.content.Context, backend: BackendStandIn, account: cn.fenroren.okichat.backend.BackendState.Account) {
    // The token is issued for a device id built from the account id, with a fixed model name.
    val token = backend.state.issueToken(account, "phone-" + account.accountId, "Pixel")
    // The expiry is one hour ahead, in seconds as a Double: current millis divided by 1000.0, plus
    // 3600.
    AndroidDeviceAuthPersistence(context).persistIssuedIdentity(
        IssuedDeviceIdentity(token, "cred-" + account.accountId, account.accountId, System.currentTimeMillis() / 1000.0 + 3600),
    )
}

/** Runs the main looper until [condition] holds, for work other threads post there; false after 5 s. */
internal fun idleUntil(condition: () -> Boolean): Boolean {
    // 500 rounds of idling, checking and sleeping 10 ms give the five-second limit, 500 × 10 ms.
    repeat(500) {
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        if (condition()) return true
        // The sleep gives other threads time to post work before the next idle.
        Thread.sleep(10)
    }
    return false
}
