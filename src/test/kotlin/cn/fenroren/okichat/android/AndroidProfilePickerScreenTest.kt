/*
 * Tests of home's Oki picker and of a profile deletion resumed at launch, both built on twoOkis.
 * That helper signs in with one Oki, then publishes a second through
 * AndroidCreationPublicationRepository, so the published store holds two profile snapshots for the
 * account. The first test switches the active Oki through the picker. The second arms the deletion
 * journal and stages a farewell before MainActivity starts. It then expects the farewell screen, a
 * return to home on the remaining Oki, and a published bundle left with only the first profile.
 */
package cn.fenroren.okichat.android

import android.content.Intent
import cn.fenroren.okichat.backend.BackendStandIn
import cn.fenroren.okichat.start.ComposeScreen
import cn.fenroren.okichat.start.StartAccount
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Home's 角色 entry: the picker of the account's Okis switches the active one; a deletion of one left pending resumes at launch. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AndroidProfilePickerScreenTest {
    /**
     * A getter, so each use reads the application Robolectric has set up for the current test
     * rather than one captured earlier.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Only twoOkis assigns this, so each test must call it before reading the field.
     */
    private lateinit var oki: StartAccount.Oki

    /** Signs in with one Oki and publishes a second one as the creation flow does; its profile id and name. */
    private fun twoOkis(): Pair<String, String> {
        BackendStandIn.start()
        oki = StartAccount.signedInWithOneOki()
        // requireNotNull fails the test if the catalog has no "xiaoshu" review draft; the draft is
        // then filled with the two answers and "growth".
        val draft = requireNotNull(AndroidCreationProfileCatalog.reviewDraft("xiaoshu")).toCreationDraft("你", "你", "growth")
        val published = StartAccount.await<AndroidCreationPublicationOutcome> { done ->
            AndroidCreationPublicationRepository(
                AuthenticatedHttpExecutor(DeviceAuthRepository(AndroidDeviceAuthPersistence(context))),
                AndroidProductAppStores(context).publishedStore,
            ).publish(oki.accountId, requireNotNull(AndroidBirthContractCompiler.compile(draft)), "你", "Pixel", done)
        }
        // The outcome's toString becomes the failure message, so a refused publication shows its
        // reason.
        assertTrue(published.toString(), published is AndroidCreationPublicationOutcome.Published)
        val second = (published as AndroidCreationPublicationOutcome.Published).account
        // The new Oki is whichever snapshot in the returned bundle is not the signed-in one.
        val profileId = second.snapshotBundle.profileSnapshots.first { it.profileId != oki.profileId }.profileId
        return profileId to requireNotNull(AndroidProductAppStores(context).publishedStore.profile(second, profileId)).displayName
    }

    @Test
    fun thePickerSwitchesHomeToAnotherOki() {
        val name = twoOkis().second
        val screen = ComposeScreen(Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get())
        assertTrue(screen.waitUntil(10_000) { screen.shows("aolinu 体验版") })
        // Home may open on either Oki, so the target is whichever one is not already shown: if the
        // first Oki's name is on screen, the new one is picked.
        val other = if (screen.shows(oki.displayName)) name else oki.displayName
        screen.tapText("角色")
        assertTrue(screen.texts().toString(), screen.waitUntil { screen.shows("交流中") })
        screen.tapText(other)
        assertTrue(screen.texts().toString(), screen.waitUntil { screen.shows("切换该角色") })
        screen.tapText("切换该角色")
        assertTrue(screen.texts().toString(), screen.waitUntil { screen.shows("aolinu 体验版") && screen.shows(other) })
    }

    @Test
    fun aDeletionLeftPendingIsResumedAtLaunchAndSaysFarewell() {
        val (profileId, name) = twoOkis()
        // The app closed right after the deletion of the second Oki was armed and its farewell staged.
        val stores = AndroidProductAppStores(context)
        // Both steps report success as a Boolean, so a failed arm or stage stops the test before
        // launch rather than surfacing later as a missing screen.
        assertTrue(stores.profileDeletionJournalStore.arm(oki.accountId, profileId))
        assertTrue(stores.farewellMemoryStore.stage(requireNotNull(AndroidFarewellMemoryContract.make(oki.accountId, profileId, name, emptyList(), true))))
        val screen = ComposeScreen(Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get())
        // A longer wait than the other steps, as the deletion is resumed during start-up before
        // the farewell appears.
        assertTrue(screen.texts().toString(), screen.waitUntil(15_000) { screen.shows("和 $name 好好说再见") })
        assertTrue(screen.waitUntil { screen.shows("继续") })
        screen.tapText("继续")
        assertTrue(screen.texts().toString(), screen.waitUntil { screen.shows("aolinu 体验版") && screen.shows(oki.displayName) })
        // After the farewell only the first Oki's snapshot is left in the published store.
        assertEquals(listOf(oki.profileId), stores.publishedStore.load(oki.accountId)?.snapshotBundle?.profileSnapshots?.map { it.profileId })
    }
}
