/*
 * Lists the creation features a chat can offer, each with its server value, label, activation
 * prompt and whether the composer keeps focus after submit. visibleCases filters them by what the
 * capability store reports as enabled for a profile and an optional account.
 */
package cn.fenroren.okichat.android

import android.content.Context

enum class AndroidCreationCapability(
    val wireValue: String,
    val label: String,
    val activationPrompt: String,
    val keepsComposerFocusedAfterSubmit: Boolean,
) {
    PHOTO_STUDIO("photo_studio", "拍照", "你想看我在哪里的自拍照？", true),
    DRAWING("drawing", "绘图", "想让我画什么？", true),
    MUSIC("music", "音乐", "想做一首什么主题的音乐？", true),
    WEB_SEARCH("web_search", "上网", "想查什么？", false),
    WEATHER("weather", "天气", "想查哪里的天气？", false);

    companion object {
        fun visibleCases(
            context: Context,
            profileId: String,
            accountId: String? = null,
        ): List<AndroidCreationCapability> {
            // Entries match on wireValue, so the result keeps declaration order.
            val enabled = AndroidLittleWorldCapabilityStore.enabledCapabilities(context, profileId, accountId)
            // Web search is never listed, even when enabled.
            return entries.filter { it != WEB_SEARCH && enabled.contains(it.wireValue) }
        }
    }
}
