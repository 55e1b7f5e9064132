package cn.fenroren.okichat.android

import android.content.Intent
import cn.fenroren.okichat.backend.BackendStandIn
import cn.fenroren.okichat.start.ComposeScreen
import cn.fenroren.okichat.start.StartAccount
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Home's 角色 entry: the picker of the account's Okis switches the active one. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AndroidProfilePickerScreenTest {
    @Test
    fun thePickerSwitchesHomeToAnotherOki() {
        BackendStandIn.start()
        val oki = StartAccount.signedInWithOneOki()
        // A second Oki, published as the creation flow publishes one.
        val context = RuntimeEnvironment.getApplication()
        val draft = requireNotNull(AndroidCreationProfileCatalog.reviewDraft("xiaoshu")).toCreationDraft("你", "你", "growth")
        val published = StartAccount.await<AndroidCreationPublicationOutcome> { done ->
            AndroidCreationPublicationRepository(
                AuthenticatedHttpExecutor(DeviceAuthRepository(AndroidDeviceAuthPersistence(context))),
                AndroidProductAppStores(context).publishedStore,
            ).publish(oki.accountId, requireNotNull(AndroidBirthContractCompiler.compile(draft)), "你", "Pixel", done)
        }
        assertTrue(published.toString(), published is AndroidCreationPublicationOutcome.Published)

        val second = (published as AndroidCreationPublicationOutcome.Published).account
        val profileId = second.snapshotBundle.profileSnapshots.first { it.profileId != oki.profileId }.profileId
        val name = requireNotNull(AndroidProductAppStores(context).publishedStore.profile(second, profileId)).displayName

        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val screen = ComposeScreen(activity)
        assertTrue(screen.waitUntil(10_000) { screen.shows("aolinu 体验版") })
        val other = if (screen.shows(oki.displayName)) name else oki.displayName
        screen.tapText("角色")
        assertTrue(screen.texts().toString(), screen.waitUntil { screen.shows("交流中") })
        screen.tapText(other)
        assertTrue(screen.texts().toString(), screen.waitUntil { screen.shows("切换该角色") })
        screen.tapText("切换该角色")
        assertTrue(screen.texts().toString(), screen.waitUntil { screen.shows("aolinu 体验版") && screen.shows(other) })
    }
}
