/*
 * Immutable value holding a draft's display, description, speech and relationship text plus a role
 * id.
 */
package cn.fenroren.okichat.android

data class AndroidCreationDraft(
    val displayName: String,
    val creatorDisplayName: String,
    val description: String,
    val lifeFacts: String,
    val speechExample: String,
    val speakingStyle: String,
    val relationship: String,
    val roleId: String,
    val addressUserAs: String = "",
    val addressUserAsIsPlaceholder: Boolean = false,
)
