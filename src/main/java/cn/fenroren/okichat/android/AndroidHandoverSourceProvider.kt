/*
 * Wraps buildCurrentHandoverSource as a suspend function object that takes a CoroutineScope, with
 * every input it needs fixed when the object is constructed, so a caller can hold one value that
 * rebuilds the current handover source on demand.
 */
package cn.fenroren.okichat.android

import android.content.Context
import kotlinx.coroutines.CoroutineScope

private class AndroidHandoverSourceProvider(
    private val account: AndroidPublishedAccount,
    private val clientSettings: AndroidClientSettings,
    private val publishedStore: AndroidPublishedAccountStore,
    private val profileOverrides: Map<String, AndroidProfileOverride>,
    private val voiceSettingsStore: AndroidVoiceSettingsStore,
    private val accountId: String,
    private val context: Context,
    private val chatProfilePatchStore: AndroidChatProfilePatchStore,
    private val emotionStore: AndroidOkiEmotionStore,
) : suspend (CoroutineScope) -> AndroidHandoverSource? {
    /**
     * Each call builds a fresh source from the captured stores and settings on the caller's
     * dispatcher, and a null result is returned unchanged.
     */
    override suspend operator fun invoke(scope: CoroutineScope): AndroidHandoverSource? =
        buildCurrentHandoverSource(
            account = account,
            clientSettings = clientSettings,
            publishedStore = publishedStore,
            profileOverrides = profileOverrides,
            voiceSettingsStore = voiceSettingsStore,
            accountId = accountId,
            context = context,
            chatProfilePatchStore = chatProfilePatchStore,
            emotionStore = emotionStore,
        )
}
