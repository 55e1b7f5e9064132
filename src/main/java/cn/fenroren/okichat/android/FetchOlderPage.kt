/*
 * Synchronously loads one older page of canonical chat history for the given account and profile
 * into the local store.
 */
package cn.fenroren.okichat.android

import android.content.Context

import kotlin.Pair

internal fun fetchOlderPage(
    context: Context,
    normalizedAcc: String,
    profile: AndroidChatProfile,
    store: ChatMessageStore?,
    authRepository: DeviceAuthRepository?,
): Pair<Int, Boolean> {
    // The result pair passes through unchanged, and a null limit leaves the page size to the
    // callee.
    return AndroidPhysicalDataStore.fetchOlderCanonicalPageIntoStoreSync(
        context = context,
        userId = normalizedAcc,
        profileId = profile.profileId,
        limit = null,
        store = store,
        tokenProvider = authRepository,
    )
}
