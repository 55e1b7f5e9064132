/*
 * A Robolectric test of AndroidWebAssetCache.refresh against packages published through WebRoutes.
 * A package is installed only when a trusted key signed it and every file matches its recorded
 * sha256. A tampered file or a path leaving the package is refused with a reason, and the
 * previously installed version keeps being served. A catalog item marked retired resolves as
 * retired and stays out of the chat bar. The packages the test published are removed from
 * WebRoutes at the end, since that registry is shared.
 */
package cn.fenroren.okichat.android

import org.robolectric.RuntimeEnvironment
import cn.fenroren.okichat.backend.BackendStandIn
import cn.fenroren.okichat.backend.WebRoutes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AndroidWebAssetCacheTest {
    /**
     * Maps WebRoutes' key id to its public key; passed as trustedKeysById so that refresh accepts
     * the packages WebRoutes signs.
     */
    private val standInKeys = mapOf(WebRoutes.KEY_ID to WebRoutes.publicKey)

    private fun cache(): AndroidWebAssetCache {
        BackendStandIn.start()
        // The backend is started before the cache instance is obtained, so refresh has a server to
        // read from.
        return AndroidWebAssetCache.getInstance(RuntimeEnvironment.getApplication())
    }

    @Test
    fun anUntrustedSignatureATamperedFileAPathLeavingThePackageAndARetiredItemAreRefused() {
        val cache = cache()
        // The product's own key did not sign the stand-in's packages, so nothing is installed.
        assertTrue(cache.refresh()!!.all { !it.installed && it.reason == "signature_invalid" })
        // The host is the package id with dots turned into dashes: "com.oki.cap.check-board"
        // becomes "com-oki-cap-check-board".
        val host = "com-oki-cap-check-board"
        WebRoutes.publish(WebRoutes.WebPackage("com.oki.cap.check-board", "检查", "1.0.0", mutableMapOf("ui/index.html" to "v1".toByteArray())))
        assertTrue(cache.refresh(trustedKeysById = standInKeys)!!.single { it.packageId == "com.oki.cap.check-board" }.installed)

        // Version 2 is signed as published, but the file served afterwards differs from it.
        val v2 = WebRoutes.WebPackage("com.oki.cap.check-board", "检查", "2.0.0", mutableMapOf("ui/index.html" to "v2".toByteArray()))
        WebRoutes.publish(v2)
        // The file changes after publishing, so the bytes served no longer match the hash in the
        // signed manifest.
        v2.files["ui/index.html"] = "v2 tampered".toByteArray()
        val tampered = cache.refresh(trustedKeysById = standInKeys)!!.single { it.packageId == "com.oki.cap.check-board" }
        assertEquals("sha256_mismatch:ui/index.html", tampered.reason)
        // The failed update leaves version 1's file in place.
        assertEquals("v1", cache.packageFile(host, "ui/index.html")!!.readText())

        WebRoutes.publish(WebRoutes.WebPackage("com.oki.cap.check-board", "检查", "3.0.0", mutableMapOf("ui/../../escape.js" to "x".toByteArray())))
        // A file path containing ".." is refused by name, with the offending path in the reason.
        assertEquals("unsafe_path:ui/../../escape.js", cache.refresh(trustedKeysById = standInKeys)!!.single { it.packageId == "com.oki.cap.check-board" }.reason)
        // Reads are checked too: a relative path that climbs into another package's folder gives
        // null.
        assertNull(cache.packageFile(host, "../com-oki-world-hall/ui/index.html"))
        assertFalse(AndroidWebAssetCache.isSafePackagePath("/etc/passwd"))

        WebRoutes.publish(WebRoutes.WebPackage("com.oki.game.turtle-soup", "海龟汤", "1.0.0", mutableMapOf("ui/index.html" to "soup".toByteArray()),
            org.json.JSONArray().put(org.json.JSONObject().put("itemId", "game_turtle_soup").put("title", "海龟汤").put("shortLabel", "海龟汤")
                .put("category", "game").put("route", "/").put("showInChatBar", true).put("accentHex", "#333333"))))
        cache.refresh(trustedKeysById = standInKeys)
        // The item asks to be shown in the chat bar, yet its id resolves as retired and stays out
        // of the bar.
        assertTrue(cache.resolveTarget("game_turtle_soup").isRetired)
        assertTrue(cache.chatBarItems.none { it.itemId == "game_turtle_soup" })
        // WebRoutes.packages is shared, so both published packages are removed so that later tests
        // do not see them.
        WebRoutes.packages.remove("com.oki.game.turtle-soup")
        WebRoutes.packages.remove("com.oki.cap.check-board")
    }
}
