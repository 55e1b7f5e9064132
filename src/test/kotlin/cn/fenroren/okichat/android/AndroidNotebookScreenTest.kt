package cn.fenroren.okichat.android

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import cn.fenroren.okichat.backend.BackendStandIn
import cn.fenroren.okichat.backend.ChatRoutes
import cn.fenroren.okichat.start.ComposeScreen
import cn.fenroren.okichat.start.StartAccount
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** Home's 记事本: an event kept with the remote notebook, and a reminder whose alarm posts its notification. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AndroidNotebookScreenTest {
    private val backend = BackendStandIn.start()
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun anEventIsKeptRemotelyAndAReminderFiresItsNotification() {
        val oki = StartAccount.signedInWithOneOki()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // setup() takes the activity through create, start and resume, so Compose has content
        // before ComposeScreen reads it.
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        val activity = controller.get()
        val screen = ComposeScreen(activity)
        assertTrue(screen.waitUntil(10_000) { screen.shows("aolinu 体验版") })
        assertTrue(screen.tapText("记事本"))
        assertTrue(screen.texts().toString(), screen.waitUntil { screen.shows("${oki.displayName}的小本本") })

        assertTrue(screen.tapText("记一件事"))
        assertTrue(screen.typeInto(0, "周末去看展"))
        assertTrue(screen.tapText("保存"))
        val account = backend.state.accounts.getValue(oki.accountId)
        // Polls the backend's stored events for this profile, not the UI, so passing means the
        // save reached the remote notebook.
        assertTrue(screen.waitUntil {
            ChatRoutes.records(account).events[oki.profileId].orEmpty().any { it.getString("content") == "周末去看展" }
        })
        assertTrue(screen.shows("周末去看展"))

        assertTrue(screen.tapText("加个提醒"))
        assertTrue(screen.typeInto(0, "喝水"))
        assertTrue(screen.tapText("10分钟后"))
        assertTrue(screen.tapText("保存"))
        assertTrue(screen.texts().toString(), screen.waitUntil { screen.shows("提醒已设好") })

        // Nothing waits ten minutes: the next alarm the shadow AlarmManager holds is taken and its
        // PendingIntent sent directly, then the main looper is idled so the broadcast is handled
        // before notifications are read. requireNotNull fails if no alarm was scheduled.
        val alarm = requireNotNull(shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())
        alarm.operation!!.send()
        ShadowLooper.idleMainLooper()
        // single() fails unless exactly one notification was posted.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("${oki.displayName}提醒你", posted.extras.getString("android.title"))
        assertEquals("喝水", posted.extras.getCharSequence("android.text").toString())
        // Reading the task back from the encrypted store for the same account and profile shows
        // that the fired alarm also moved it to REMINDED.
        val task = AndroidEncryptedNotebookStore(app, oki.accountId, oki.profileId).load().single { it.title == "喝水" }
        assertEquals(AndroidNotebookTaskStatus.REMINDED, task.taskStatus)
        controller.pause().stop().destroy()
    }
}
