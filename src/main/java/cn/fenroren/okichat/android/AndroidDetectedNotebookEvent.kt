/*
 * Pairs the raw text of a detected notebook event with its normalized form.
 */
package cn.fenroren.okichat.android

data class AndroidDetectedNotebookEvent(
    val rawText: String,
    val normalizedText: String,
)
