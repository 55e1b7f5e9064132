/*
 * Removes a deleted profile's local data and reports whether every cleanup step succeeded. The
 * steps are collected into a list before all is checked, so each one still runs after an earlier
 * one fails. The chat's owned attachment files are deleted before the encrypted chat is cleared,
 * while the messages that list their paths can still be loaded. Last, the active-profile selection
 * is reconciled with the published deletion result.
 */
package cn.fenroren.okichat.android

import android.content.Context

internal class AndroidDeletedProfileLocalCleaner(
    private val context: Context,
    private val clientSettingsStore: AndroidClientSettingsStore,
    private val profileOverrideStore: AndroidProfileOverrideStore,
    private val voiceSettingsStore: AndroidVoiceSettingsStore,
    private val emotionStore: AndroidOkiEmotionStore,
    private val activeProfileStore: AndroidActiveProfileStore,
    private val chatProfilePatchStore: AndroidChatProfilePatchStore? = null
) : AndroidDeletedProfileLocalServing {
    /**
     * Returns false if any step fails. A missing patch store counts as success, and the prefs and
     * WebView steps turn a thrown exception into false.
     */
    override fun clear(
        accountId: String,
        profileId: String,
        publicationResult: AndroidPublishedProfileDeletionResult
    ): Boolean = listOf(
        clientSettingsStore.removeProfile(accountId, profileId),
        profileOverrideStore.remove(accountId, profileId),
        chatProfilePatchStore?.remove(accountId, profileId) ?: true,
        voiceSettingsStore.remove(accountId, profileId),
        emotionStore.clear(accountId, profileId),
        AndroidEncryptedChatStore(context, accountId, profileId).let { chatStore ->
            val voiceFileStore = AndroidVoiceMessageFileStore(context)
            // Delete owned attachment files of the stored chat and drop folders left empty.
            chatStore.load().forEach { message ->
                message.attachments.forEach { attachment ->
                    val file = voiceFileStore.resolveOwned(attachment.localPath) ?: return@forEach
                    // The parent folder is captured before the delete, so it can be removed
                    // afterwards if it is left empty.
                    val parent = file.parentFile
                    file.delete()
                    if (parent != null && parent.isDirectory && parent.listFiles().isNullOrEmpty()) {
                        parent.delete()
                    }
                }
            }
            chatStore.clear()
        },
        runCatching { AndroidLifeBootstrapPrefsStore(context).clearProfile(profileId); true }.getOrDefault(false),
        runCatching { AndroidWebViewInstanceGovernor.shared.evictForDeletedProfile(profileId); true }.getOrDefault(false),
        AndroidEncryptedNotebookStore(context, accountId, profileId).clear(),
        AndroidChatAttachmentFileStore(context, accountId, profileId).clear(),
        AndroidNotebookReminderScheduler(context).cancelProfile(accountId, profileId),
        when (publicationResult) {
            is AndroidPublishedProfileDeletionResult.Updated -> {
                // Builds the set of profiles still in the published snapshot, which the primary
                // profile is checked against when it is selected.
                val validProfileIds = publicationResult.account.snapshotBundle.profileSnapshots
                    .mapTo(linkedSetOf()) { it.profileId }
                activeProfileStore.select(accountId, publicationResult.account.primaryProfileId, validProfileIds)
            }

            AndroidPublishedProfileDeletionResult.RemovedLastProfile -> activeProfileStore.clear(accountId)
            is AndroidPublishedProfileDeletionResult.AlreadyApplied -> {
                // With no primary profile left, the selection is cleared; otherwise the step
                // counts as success and nothing changes.
                if (publicationResult.primaryProfileId == null) activeProfileStore.clear(accountId) else true
            }

            is AndroidPublishedProfileDeletionResult.Failure -> false
        }
    ).all { it }
}
