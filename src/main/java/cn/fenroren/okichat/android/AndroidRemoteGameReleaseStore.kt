/*
 * Resolves a game ID to the release the in-app web view should load, and memoises the result per
 * requested ID. ensureRelease runs on the IO dispatcher and asks the web asset cache for the
 * target, swapping a retired item for the world hall. It then builds the entry URL from the
 * package host and entry path and reuses a cached release only when that URL matches.
 */
package cn.fenroren.okichat.android

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AndroidRemoteGameReleaseStore {
    companion object {
        const val BUNDLED_DRAW_GUESS_ENTRY = "https://appassets.oki.local/com-oki-game-draw-guess/ui/index.html"
        val shared = AndroidRemoteGameReleaseStore()
    }

    private val cachedReleases = ConcurrentHashMap<String, AndroidCachedGameRelease>()

    suspend fun ensureRelease(context: Context, gameID: String, manifestUrl: String? = null): AndroidCachedGameRelease = withContext(Dispatchers.IO) {
        val cache = AndroidWebAssetCache.getInstance(context)
        val target = cache.resolveTarget(gameID).let { if (it.isRetired) cache.resolveTarget("com.oki.world-hall") else it }
        val pkg = cache.resolvedPackageForLaunch(target)
        // Leading slashes are trimmed, so host h with entry path /ui/index.html joins as
        // h/ui/index.html after the fixed asset origin.
        val entryUri = "https://appassets.oki.local/${pkg.packageHost}/${pkg.entryPath.trimStart('/')}"
        // Reuse the cached release only while it still points at the same entry.
        val bundled = cachedReleases[gameID]?.takeIf { it.entryURL == entryUri }
        if (bundled != null) return@withContext bundled

        val resolved = AndroidCachedGameRelease(
            gameID = target.itemId,
            displayName = pkg.displayName,
            releaseID = pkg.releaseId ?: "seed-v4",
            contentSHA256 = "verified-v4",
            entryURL = entryUri,
            isBundledFallback = false
        )
        // Stored under the requested ID rather than target.itemId, so a retired ID keeps returning
        // its world hall release.
        cachedReleases[gameID] = resolved
        resolved
    }
}
