// Part of the start harness (not the app): signs this device in with a fresh invite from the
// backend stand-in and publishes its first Oki through the app's own repositories, as the entry and
// the creation flow would, so that a run (or a test) can start on home; installs the stand-in's web
// packages for it.
package cn.fenroren.okichat.start

import cn.fenroren.okichat.android.AndroidAccountBootstrapOutcome
import cn.fenroren.okichat.android.AndroidBirthContractCompiler
import cn.fenroren.okichat.android.AndroidCreationProfileCatalog
import cn.fenroren.okichat.android.AndroidCreationPublicationOutcome
import cn.fenroren.okichat.android.AndroidCreationPublicationRepository
import cn.fenroren.okichat.android.AndroidDeviceAuthPersistence
import cn.fenroren.okichat.android.AndroidProductAppStores
import cn.fenroren.okichat.android.AndroidWebAssetCache
import cn.fenroren.okichat.android.AuthenticatedHttpExecutor
import cn.fenroren.okichat.android.DeviceAuthOutcome
import cn.fenroren.okichat.android.DeviceAuthRepository
import cn.fenroren.okichat.backend.AuthRoutes
import cn.fenroren.okichat.backend.WebRoutes
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/**
 * A device signed in with a fresh invite whose first Oki (小宁) was created and published, as the
 * entry and the creation flow leave it. [await] waits for a callback while the main looper turns.
 */
object StartAccount {
    data class Oki(val accountId: String, val profileId: String, val displayName: String, val roleId: String)

    fun signedInWithOneOki(): Oki {
        val context = RuntimeEnvironment.getApplication()
        val repository = DeviceAuthRepository(AndroidDeviceAuthPersistence(context))
        val accountId = signIn(repository)
        val draft = requireNotNull(AndroidCreationProfileCatalog.reviewDraft("xiaoning")).toCreationDraft("你", "你", "friend")
        val compiled = requireNotNull(AndroidBirthContractCompiler.compile(draft))
        val stores = AndroidProductAppStores(context)
        val published = await<AndroidCreationPublicationOutcome> { done ->
            AndroidCreationPublicationRepository(AuthenticatedHttpExecutor(repository), stores.publishedStore)
                .publish(accountId, compiled, "你", "Pixel", done)
        }
        assertTrue(published.toString(), published is AndroidCreationPublicationOutcome.Published)
        val account = (published as AndroidCreationPublicationOutcome.Published).account
        assertEquals(accountId, account.accountId)
        val profile = requireNotNull(stores.publishedStore.profile(account, account.primaryProfileId))
        val roleId = account.snapshotBundle.profileSnapshots.single().roleId
        return Oki(accountId, account.primaryProfileId, profile.displayName, roleId)
    }

    /** A device signed in with a fresh invite on an account with no Oki yet, as the creation flow finds it. */
    fun signedInWithoutOki(): String = signIn(DeviceAuthRepository(AndroidDeviceAuthPersistence(RuntimeEnvironment.getApplication())))

    private fun signIn(repository: DeviceAuthRepository): String {
        val login = await<DeviceAuthOutcome> { done -> repository.loginWithPasscode(AuthRoutes.issueInvite(), null, "Pixel", done) }
        assertTrue(login.toString(), login is DeviceAuthOutcome.Success)
        val entry = await<AndroidAccountBootstrapOutcome> { done -> repository.confirmLoginEntry("Pixel", false, done) }
        assertTrue(entry.toString(), entry is AndroidAccountBootstrapOutcome.Success)
        return requireNotNull(AndroidDeviceAuthPersistence(RuntimeEnvironment.getApplication()).accountId())
    }

    /**
     * Installs the backend stand-in's web packages for the signed-in device. The stand-in signs them
     * with its own key, which the run trusts as the app trusts its maker's; the app's own refresh
     * keeps its key.
     */
    fun installWebPackages() {
        val context = RuntimeEnvironment.getApplication()
        val token = AndroidDeviceAuthPersistence(context).cachedToken(System.currentTimeMillis() / 1000.0)
        AndroidWebAssetCache.getInstance(context).refresh(token, mapOf(WebRoutes.KEY_ID to WebRoutes.publicKey))
    }

    /** Runs [start] and lets the main looper turn until its callback answers. */
    fun <T> await(start: ((T) -> Unit) -> Unit): T {
        val result = AtomicReference<Any?>(NONE)
        start { result.set(it) }
        // The sandbox's clocks are simulated, so the wait is counted in real sleeps: about 20 s.
        var turns = 0
        while (result.get() === NONE && turns++ < 2_000) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        check(result.get() !== NONE) { "no answer in time" }
        @Suppress("UNCHECKED_CAST")
        return result.get() as T
    }

    private val NONE = Any()
}
