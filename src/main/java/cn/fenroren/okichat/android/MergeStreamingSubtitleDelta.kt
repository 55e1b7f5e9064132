package cn.fenroren.okichat.android

/**
 * Joins one streamed reply piece onto the text so far. A piece that repeats the whole text so far
 * and goes on (a cumulative snapshot) replaces it; any other piece is appended, so "Hel" then "lo"
 * gives "Hello".
 */
internal fun mergeStreamingSubtitleDelta(base: String, delta: String): String = when {
    base.isEmpty() -> delta
    delta.startsWith(base) -> delta
    else -> base + delta
}
