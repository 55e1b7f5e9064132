/*
 * Result of publishing a restore: published, published with the stage still left to remove, or
 * failed with a string code.
 */
package cn.fenroren.okichat.android

internal sealed interface AndroidRestorePublicationOutcome {
    data class Published(val account: AndroidPublishedAccount) : AndroidRestorePublicationOutcome
    data class PublishedStageCleanupPending(val account: AndroidPublishedAccount) : AndroidRestorePublicationOutcome
    data class Failure(val code: String) : AndroidRestorePublicationOutcome
}
