/*
 * A reply counts as a crisis intervention only if it contains 12356 and 400-161-9995, with or
 * without hyphens.
 */
package cn.fenroren.okichat.android

object AndroidCrisisHotlineMatcher {
    fun isCrisisInterventionReply(text: String): Boolean {
        val normalized = text.trim()
        if (normalized.isEmpty()) return false
        return normalized.contains("12356") &&
            (normalized.contains("400-161-9995") || normalized.contains("4001619995"))
    }
}
