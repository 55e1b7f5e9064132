/*
 * Submitted creation form: named field values, display text, optional weather location.
 */
package cn.fenroren.okichat.android

internal data class AndroidCreationFormSubmission(
    val fields: Map<String, String>,
    val displayText: String,
    val weatherLocation: String? = null,
)
