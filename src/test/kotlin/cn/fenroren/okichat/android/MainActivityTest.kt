package cn.fenroren.okichat.android

import android.content.Intent
import cn.fenroren.okichat.backend.BackendStandIn
import cn.fenroren.okichat.start.ComposeScreen
import cn.fenroren.okichat.start.StartAccount
import cn.fenroren.okichat.start.WorkerThreadSleepClock
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [WorkerThreadSleepClock::class])
class MainActivityTest {
    private val backend = BackendStandIn.start()

    @Test
    fun withoutAnAccountTheSignInEntryShows() {
        val screen = launch(Intent(Intent.ACTION_MAIN))
        assertTrue(screen.texts().toString(), screen.waitUntil { screen.shows("和你的 Oki 一起生活") })
    }

    @Test
    fun aReminderTargetOpensItsChatAndOneOfAnotherAccountOpensNothing() {
        val oki = StartAccount.signedInWithOneOki()
        val chat = launch(reminder(oki.accountId, oki.profileId))
        assertTrue(chat.texts().toString(), chat.waitUntil { chat.shows("和${oki.displayName}说点什么") })
        chat.close()

        // A malformed account id gives no target at all; a well-formed one of another account is
        // dropped, and home shows instead of the chat.
        assertNull(AndroidAppLaunchTarget.fromIntent(reminder("not an id", oki.profileId)))
        val home = launch(reminder("ZZZZ2345", oki.profileId))
        assertTrue(home.texts().toString(), home.waitUntil { home.shows("aolinu 体验版") })
        assertTrue(home.texts().toString(), !home.shows("和${oki.displayName}说点什么"))
    }

    private fun reminder(accountId: String, profileId: String) = Intent(AndroidAppLaunchTarget.ACTION_OPEN_REMINDER_CHAT)
        .putExtra(AndroidAppLaunchTarget.EXTRA_ACCOUNT_ID, accountId)
        .putExtra(AndroidAppLaunchTarget.EXTRA_PROFILE_ID, profileId)
        .putExtra(AndroidAppLaunchTarget.EXTRA_TASK_ID, "task-1")

    private val launched = ArrayList<ActivityController<MainActivity>>()

    private fun launch(intent: Intent): ComposeScreen {
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        launched += controller
        return ComposeScreen(controller.get()).also { it.advance(500) }
    }

    private fun ComposeScreen.close() {
        launched.removeLast().pause().stop().destroy()
    }
}
