/*
 * Turns a JSON release notice into a validated release policy, or null if the notice is rejected.
 * decode measures the payload, requires an exact key set, then trims and range-checks every field
 * against the expected bundle and platforms before building the object. Any exception during this
 * also yields null. isUpdateAvailable then compares the stored latestBuild with the build that is
 * running.
 */
package cn.fenroren.okichat.android

import java.time.Instant
import java.time.OffsetDateTime
import org.json.JSONObject

data class OkiAppReleasePolicy(
    val schemaVersion: Int,
    val platform: String,
    val bundleId: String,
    val latestVersion: String,
    val latestBuild: Int,
    val publishedAt: String,
    val title: String,
    val message: String
) {
    /**
     * A non-positive currentBuild always gives false; with latestBuild 42, currentBuild 41 gives
     * true and 42 gives false.
     */
    fun isUpdateAvailable(currentBuild: Int): Boolean =
        currentBuild > 0 && latestBuild > currentBuild

    companion object {
        const val SUPPORTED_SCHEMA_VERSION = 1
        const val MAXIMUM_PAYLOAD_BYTES = 32_768

        fun decode(
            rawJson: String,
            expectedBundleId: String,
            acceptedPlatforms: Set<String> = setOf("android", "ios")
        ): OkiAppReleasePolicy? {
            return try {
                val payloadBytes = rawJson.toByteArray(Charsets.UTF_8)
                // The limit counts UTF-8 bytes, so multibyte text reaches it with fewer
                // characters.
                if (payloadBytes.isEmpty() || payloadBytes.size > MAXIMUM_PAYLOAD_BYTES) {
                    return null
                }
                val root = JSONObject(rawJson)
                val requiredKeys = setOf(
                    "schemaVersion",
                    "platform",
                    "bundleId",
                    "latestVersion",
                    "latestBuild",
                    "publishedAt",
                    "title",
                    "message"
                )
                // The key set must match exactly, so one missing or one extra key rejects the
                // whole payload.
                if (root.keys().asSequence().toSet() != requiredKeys) return null

                // The -1 fallback for an unreadable number can never pass the checks below.
                val schemaVersion = root.optInt("schemaVersion", -1)
                // Only platform is lowercased, so "Android" matches, while bundleId must equal
                // expectedBundleId exactly after trimming.
                val platform = root.optString("platform").trim().lowercase()
                val bundle = root.optString("bundleId").trim()
                val version = root.optString("latestVersion").trim()
                val latestBuild = root.optInt("latestBuild", -1)
                val publishedAt = root.optString("publishedAt").trim()
                val title = root.optString("title").trim()
                val message = root.optString("message").trim()

                // Length limits apply to the trimmed values, so surrounding whitespace does not
                // count toward them.
                val isValid =
                    schemaVersion == SUPPORTED_SCHEMA_VERSION &&
                    platform in acceptedPlatforms &&
                    bundle == expectedBundleId &&
                    version.isNotEmpty() &&
                    version.length <= 32 &&
                    latestBuild > 0 &&
                    publishedAt.isNotEmpty() &&
                    publishedAt.length <= 64 &&
                    isValidPublishedAt(publishedAt) &&
                    title.isNotEmpty() &&
                    title.length <= 64 &&
                    message.isNotEmpty() &&
                    message.length <= 300
                if (!isValid) return null

                OkiAppReleasePolicy(
                    schemaVersion = schemaVersion,
                    platform = platform,
                    bundleId = bundle,
                    latestVersion = version,
                    latestBuild = latestBuild,
                    publishedAt = publishedAt,
                    title = title,
                    message = message
                )
            } catch (_: Throwable) {
                // Malformed JSON and other exceptions end the same way as a failed validation.
                null
            }
        }

        // Accepts either a UTC instant or a timestamp with an explicit offset.
        private fun isValidPublishedAt(value: String): Boolean {
            // Passing either parser is enough, and the original string is stored unchanged.
            return runCatching { Instant.parse(value) }.isSuccess ||
                runCatching { OffsetDateTime.parse(value) }.isSuccess
        }
    }
}
