/*
 * Checks asset preparation. The probe screen prepares roles from BackendStandIn's registry and
 * reports a pass marker with the role count. The archive installer and the registry parser refuse
 * bad input. Refusals are checked by outcome code for three cases: a changed byte, a zip entry
 * that climbs out of the install folder, and a registry with one role missing.
 */
package cn.fenroren.okichat.android

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import cn.fenroren.okichat.backend.AssetRoutes
import cn.fenroren.okichat.backend.BackendStandIn
import cn.fenroren.okichat.start.ComposeScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AndroidAssetResourceStoreTest {
    @Test
    fun theProbeScreenPreparesARolesAssetsFromTheRegistry() {
        // The app does not open the probe; installs for creation and home are shown through
        // MainActivity in AndroidCreationFlowScreenTest.
        BackendStandIn.start()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { AssetRegistryProbeScreen() }
        val screen = ComposeScreen(activity)
        // The probe shows its pass marker and then the role count, 28 here.
        assertTrue(screen.texts().toString(), screen.waitUntil(20_000) { screen.shows("G3_ASSET_PREPARE_PASS") })
        assertTrue(screen.shows("roles=28"))
    }

    @Test
    fun aWrongDigestAnEscapingZipPathAndAWrongRoleCountAreRefused() {
        val registryJson = AssetRoutes.registryJson()
        val registry = AndroidAssetRegistryRepository.parse(registryJson.toString())!!
        val installer = AndroidAssetArchiveInstaller(kotlin.io.path.createTempDirectory().toFile())
        val role = registry.roles.getValue("xiaoshu")

        val archive = AssetRoutes.archive(role.model.component.bundleUrl.encodedPath)!!
        // Adds one to the middle byte of a copy, so the archive no longer matches its registered
        // encrypted digest.
        val tampered = archive.copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() }
        assertEquals(AndroidAssetInstallOutcome.Failure("ENCRYPTED_SHA_MISMATCH"), installer.installModel(role, tampered))

        val escaping = AssetRoutes.zip(listOf("../../outside.glb" to ByteArray(8)))
        val digest = AndroidAssetArchiveInstaller.sha256(escaping)
        // The escaping zip gets a role copy whose size and both digests match it and that is
        // marked unencrypted. The size and digest checks pass, so only the path check can refuse
        // it.
        val plain = role.copy(model = role.model.copy(component = role.model.component.copy(
            sizeBytes = escaping.size.toLong(), encryptedSha256 = digest, zipSha256 = digest, encrypted = false,
        )))
        assertEquals(AndroidAssetInstallOutcome.Failure("ZIP_UNSAFE_PATH"), installer.installModel(plain, escaping))

        // With one role removed, the count no longer matches and parse returns null.
        registryJson.getJSONObject("roles").remove("xiaoshu")
        assertNull(AndroidAssetRegistryRepository.parse(registryJson.toString()))
    }
}
