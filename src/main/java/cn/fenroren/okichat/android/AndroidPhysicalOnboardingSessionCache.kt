/*
 * Keeps a process-wide, in-memory snapshot of onboarding progress for each account and profile
 * pair, so a pairing flow can resume where it left off. `save` stamps each snapshot with the
 * current time. `load` returns it only within 15 minutes of that save and evicts it once stale.
 * `clear` drops it explicitly. A blank `profileId` makes every call do nothing and makes `load`
 * return null.
 */
package cn.fenroren.okichat.android

import java.util.concurrent.ConcurrentHashMap

object AndroidPhysicalOnboardingSessionCache {
    /**
     * 15 * 60 * 1000 gives 900000 milliseconds.
     */
    private const val TTL_MS = 15 * 60 * 1000L
    private val cache = ConcurrentHashMap<String, Snapshot>()

    data class Snapshot(
        val stepName: String,
        val activeOnboardingSession: Boolean,
        val resolvedDevice: AndroidPhysicalDevice?,
        val resolvedQrPayload: String,
        val wifiName: String,
        val openNetwork: Boolean,
        val provisioningNetworks: List<AndroidPhysicalSoftApNetwork>,
        val provisioningCompleted: Boolean,
        val updatedAtMs: Long
    )

    /**
     * Joins the two ids with a colon; for example, account "a" with profile "b" gives the key
     * "a:b".
     */
    private fun key(accountId: String, profileId: String): String = "$accountId:$profileId"

    /**
     * Overwrites any earlier snapshot under the same key, so only the latest step survives.
     */
    fun save(
        accountId: String,
        profileId: String,
        stepName: String,
        activeOnboardingSession: Boolean,
        resolvedDevice: AndroidPhysicalDevice?,
        resolvedQrPayload: String,
        wifiName: String,
        openNetwork: Boolean,
        provisioningNetworks: List<AndroidPhysicalSoftApNetwork>,
        provisioningCompleted: Boolean,
        nowMs: Long = System.currentTimeMillis()
    ) {
        if (profileId.isBlank()) return
        cache[key(accountId, profileId)] = Snapshot(
            stepName = stepName,
            activeOnboardingSession = activeOnboardingSession,
            resolvedDevice = resolvedDevice,
            resolvedQrPayload = resolvedQrPayload,
            wifiName = wifiName,
            openNetwork = openNetwork,
            provisioningNetworks = provisioningNetworks,
            provisioningCompleted = provisioningCompleted,
            updatedAtMs = nowMs
        )
    }

    fun load(accountId: String, profileId: String, nowMs: Long = System.currentTimeMillis()): Snapshot? {
        if (profileId.isBlank()) return null
        val cacheKey = key(accountId, profileId)
        val snapshot = cache[cacheKey] ?: return null
        // The check is strictly greater, so a snapshot saved at 0 is still returned at 900000 and
        // evicted at 900001.
        if (nowMs - snapshot.updatedAtMs > TTL_MS) {
            cache.remove(cacheKey)
            return null
        }
        return snapshot
    }

    fun clear(accountId: String, profileId: String) {
        if (profileId.isBlank()) return
        cache.remove(key(accountId, profileId))
    }
}
