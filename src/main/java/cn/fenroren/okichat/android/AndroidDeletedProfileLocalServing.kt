/*
 * Clears a deleted profile's local data and reports success as a boolean.
 */
package cn.fenroren.okichat.android

internal interface AndroidDeletedProfileLocalServing {
    fun clear(
        accountId: String,
        profileId: String,
        publicationResult: AndroidPublishedProfileDeletionResult
    ): Boolean
}
