/*
 * Normalizes an account and profile pair by uppercasing and trimming the account and trimming the
 * profile. It then derives the storage keys and conversation id for that pair's sync state.
 */
package cn.fenroren.okichat.android

import java.util.Locale

data class AndroidPhysicalSyncScope(
    val rawAccountId: String,
    val rawProfileId: String,
) {
    val accountId: String = rawAccountId.trim().uppercase(Locale.ROOT)
    val profileId: String = rawProfileId.trim()

    /**
     * Input that is blank after trimming is invalid, e.g. account " " becomes empty.
     */
    val isValid: Boolean
        get() = accountId.isNotEmpty() && profileId.isNotEmpty()

    val cursorKey: String
        get() = "okichat.accountRestore.scope.$accountId.profiles.physicalChat.$profileId.cursor"

    val conversationId: String
        get() = "conversation.$profileId"

    /**
     * Same key shape without the v2 segment, so it never collides with afterSequenceKey.
     */
    val legacyV1AfterSequenceKey: String
        get() = "okichat.accountRestore.scope.$accountId.profiles.canonicalChat.$profileId.afterSeq"

    val afterSequenceKey: String
        get() = "okichat.accountRestore.scope.$accountId.profiles.canonicalChat.v2.$profileId.afterSeq"

    val cloudOldestSequenceKey: String
        get() = "okichat.accountRestore.scope.$accountId.profiles.canonicalChat.v2.$profileId.oldestSeq"

    val cloudHasMoreOlderKey: String
        get() = "okichat.accountRestore.scope.$accountId.profiles.canonicalChat.v2.$profileId.hasMoreOlder"
}
