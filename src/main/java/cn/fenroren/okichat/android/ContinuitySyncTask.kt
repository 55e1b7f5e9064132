/*
 * Builds the current handover source on Dispatchers.IO and uploads it unless its digest matches
 * the last synced one, reporting the result as a Boolean. The last synced digest lives in a shared
 * MutableState. This task reads it to skip duplicate uploads and writes it after a successful
 * upload. The uploader's completion callback is bridged into the suspend call, so the caller
 * resumes only when the uploader reports an outcome.
 */
package cn.fenroren.okichat.android

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

internal class ContinuitySyncTask(
    private val account: AndroidPublishedAccount,
    private val clientSettings: AndroidClientSettings,
    private val publishedStore: AndroidPublishedAccountStore,
    private val profileOverrides: Map<String, AndroidProfileOverride>,
    private val voiceSettingsStore: AndroidVoiceSettingsStore,
    private val accountId: String,
    private val context: Context,
    private val chatProfilePatchStore: AndroidChatProfilePatchStore,
    private val emotionStore: AndroidOkiEmotionStore,
    private val continuitySyncedDigestDelegate: MutableState<String?>,
    private val handoverUploader: AndroidHandoverSourceUploader,
    private val deviceName: String,
    private val accountScope: CoroutineScope,
) : suspend () -> Boolean {
    // Uploads the current handover source unless its digest is already synced.
    override suspend operator fun invoke(): Boolean {
        // A null source ends the call with false, and nothing is uploaded.
        val source = withContext(Dispatchers.IO) {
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
        } ?: return false
        // An unchanged digest counts as success without an upload. For example, if the state
        // already holds the new source's digest, the call returns true at once.
        if (source.digest == continuitySyncedDigestDelegate.value) {
            return true
        }
        // This suspends until onComplete runs. If it never runs, the call waits until it is
        // cancelled.
        return suspendCancellableCoroutine { continuation ->
            handoverUploader.upload(
                source = source,
                deviceName = deviceName,
                onProgress = {},
                onComplete = { outcome ->
                    val isSuccess = outcome is AndroidHandoverUploadOutcome.Success
                    if (isSuccess) {
                        // The digest is written in a coroutine launched on accountScope and is not
                        // awaited. The call can therefore return true before the state holds the
                        // new digest.
                        accountScope.launch {
                            continuitySyncedDigestDelegate.value = source.digest
                        }
                    }
                    if (continuation.isActive) {
                        // The isActive check stops a callback that arrives after cancellation from
                        // resuming the continuation. The digest write above still happens in that
                        // case.
                        continuation.resume(isSuccess)
                    }
                },
            )
        }
    }
}
