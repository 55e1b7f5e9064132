/*
 * Limits how often an update prompt is shown for each target build. Counts are kept in
 * shownCountByBuild, keyed by the build number as a string, and each change replaces the whole
 * map. recordPresentationIfAllowed first drops builds that are not newer than the installed one,
 * then checks canPresent, increments the count and keeps only the newest builds. encoded and
 * decode round-trip the counts through JSON, and decode returns an empty ledger for blank,
 * oversized or malformed input.
 */
package cn.fenroren.okichat.android

import org.json.JSONObject

class OkiAppUpdatePromptLedger(
    initialCounts: Map<String, Int> = emptyMap()
) {
    /**
     * sanitize runs in this initializer before init, so retainNewestBuilds only sees cleaned keys.
     */
    var shownCountByBuild: Map<String, Int> = sanitize(initialCounts)
        private set

    init {
        retainNewestBuilds()
    }

    fun shownCount(targetBuild: Int): Int =
        shownCountByBuild[targetBuild.toString()] ?: 0

    /**
     * For example, target 42 and current 41 allow the prompt after one showing but not after two.
     */
    fun canPresent(targetBuild: Int, currentBuild: Int): Boolean =
        targetBuild > currentBuild &&
            currentBuild > 0 &&
            shownCount(targetBuild) < MAXIMUM_PRESENTATIONS_PER_BUILD

    fun recordPresentationIfAllowed(targetBuild: Int, currentBuild: Int): Boolean {
        // Pruning runs before the check, so counts for builds already installed never block or
        // linger.
        discardInstalledBuilds(currentBuild)
        if (!canPresent(targetBuild, currentBuild)) return false
        val next = shownCountByBuild.toMutableMap()
        next[targetBuild.toString()] = shownCount(targetBuild) + 1
        shownCountByBuild = next
        retainNewestBuilds()
        return true
    }

    fun discardInstalledBuilds(currentBuild: Int) {
        if (currentBuild <= 0) return
        // Keys that don't parse as Int are dropped along with builds at or below currentBuild.
        shownCountByBuild = shownCountByBuild.filterKeys { key ->
            key.toIntOrNull()?.let { it > currentBuild } ?: false
        }
    }

    fun encoded(): String {
        val counts = JSONObject()
        shownCountByBuild.forEach { (key, value) -> counts.put(key, value) }
        return JSONObject().put("shownCountByBuild", counts).toString()
    }

    // Keeps only the highest build numbers, up to MAXIMUM_RETAINED_BUILDS entries.
    private fun retainNewestBuilds() {
        // With builds 1 through 10 stored, only 3 through 10 remain.
        val retained = shownCountByBuild.keys
            .mapNotNull { it.toIntOrNull() }
            .sortedDescending()
            .take(MAXIMUM_RETAINED_BUILDS)
            .map { it.toString() }
            .toSet()
        shownCountByBuild = shownCountByBuild.filterKeys { it in retained }
    }

    private fun sanitize(raw: Map<String, Int>): Map<String, Int> =
        raw.mapNotNull { (rawBuild, count) ->
            val build = rawBuild.toIntOrNull() ?: return@mapNotNull null
            // Counts above the cap are clamped to it, and "007" is normalized to "7", where toMap
            // keeps the last duplicate.
            if (build <= 0 || count < 0) return@mapNotNull null
            build.toString() to count.coerceAtMost(MAXIMUM_PRESENTATIONS_PER_BUILD)
        }.toMap()

    /**
     * Equality depends only on the counts map.
     */
    override fun equals(other: Any?): Boolean =
        other is OkiAppUpdatePromptLedger && shownCountByBuild == other.shownCountByBuild

    override fun hashCode(): Int = shownCountByBuild.hashCode()

    companion object {
        const val MAXIMUM_PRESENTATIONS_PER_BUILD = 2
        const val MAXIMUM_RETAINED_BUILDS = 8
        const val MAXIMUM_ENCODED_BYTES = 16_384

        fun decode(rawJson: String?): OkiAppUpdatePromptLedger {
            if (rawJson.isNullOrBlank()) return OkiAppUpdatePromptLedger()
            if (rawJson.toByteArray(Charsets.UTF_8).size > MAXIMUM_ENCODED_BYTES) {
                return OkiAppUpdatePromptLedger()
            }
            return try {
                val root = JSONObject(rawJson)
                // Accepts both the wrapped form written by encoded() and a bare map of counts.
                val source = root.optJSONObject("shownCountByBuild") ?: root
                val counts = buildMap {
                    val keys = source.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        // Non-integer values become -1, which sanitize then discards.
                        put(key, source.optInt(key, -1))
                    }
                }
                OkiAppUpdatePromptLedger(counts)
            } catch (_: Throwable) {
                OkiAppUpdatePromptLedger()
            }
        }
    }
}
