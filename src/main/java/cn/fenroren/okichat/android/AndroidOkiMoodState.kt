/*
 * Immutable mood snapshot: a kind, status and reason lines, optional face clips, and flash choices
 * with a seconds range.
 */
package cn.fenroren.okichat.android

data class AndroidOkiMoodState(
    val kind: AndroidOkiMoodKind,
    val statusLine: String,
    val whyLine: String,
    val restingFaceClip: String?,
    val flashPool: List<String>,
    val flashIntervalSeconds: ClosedFloatingPointRange<Double>,
    val greetingAction: String,
    val greetingFaceClip: String?,
)
