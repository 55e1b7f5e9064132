/*
 * Chooses placeholder titles for image actions in progress and keeps a ledger of which actions
 * have run. Titles are fixed per type for two action types and otherwise picked by keyword checks.
 * The ledger is a SharedPreferences file keyed by profile, conversation and trimmed action id,
 * where claim must succeed before mark records later stages.
 */
package cn.fenroren.okichat.android

import android.content.Context

object AndroidImageCapabilityCoordinator {
    const val PREFS_NAME = "okichat.imageCapability.executionLedger.v1"

    fun placeholderTitle(action: AndroidServerCapabilityAction, triggerText: String): String {
        if (action.type == "oki_selfie.capture") {
            return action.title?.trim()?.takeIf { it.isNotEmpty() } ?: "正在拍照中…"
        }
        if (action.type == "edit_image.edit") {
            return action.title?.trim()?.takeIf { it.isNotEmpty() } ?: "修图中…"
        }
        return resolveImageProcessingTitle(triggerText, action.title, action.prompt)
    }

    /**
     * The first match wins, in this order: trigger keywords, a title other than the two generic
     * defaults, prompt keywords, any title, then the fallback. So an empty trigger, a generic
     * title and a prompt with no keywords return that generic title.
     */
    fun resolveImageProcessingTitle(
        userText: String? = null,
        actionTitle: String? = null,
        prompt: String? = null
    ): String {
        val trigger = userText.orEmpty().trim()
        if (trigger.contains("画") || trigger.contains("绘")) return "图画正在绘画中…"
        if (trigger.contains("发") || trigger.contains("看") || trigger.contains("瞧") || trigger.contains("给")) {
            return "图片发送中…"
        }
        if (trigger.contains("生成") || trigger.contains("制作") || trigger.contains("做一") || trigger.contains("做张")) {
            return "图片生成中…"
        }

        val title = actionTitle?.trim().orEmpty()
        if (title.isNotEmpty() && title != "图片生成中…" && title != "正在生成图片…") return title

        val p = prompt.orEmpty().trim()
        if (p.contains("画") || p.contains("插画") || p.contains("水彩") || p.contains("油画") || p.contains("素描") || p.contains("动漫")) {
            return "图画正在绘画中…"
        }
        if (p.contains("照") || p.contains("实拍") || p.contains("写实") || p.contains("摄影")) {
            return "图片发送中…"
        }
        if (title.isNotEmpty()) return title
        return "图片发送中…"
    }

    /**
     * The check and the write share the object's lock with mark, so each key is claimed only once.
     * Any stored stage also blocks a claim. For example, actionId " a7 " in profile p1 and
     * conversation c1 uses the key p1|c1|a7.
     */
    fun claim(context: Context, actionId: String, profileId: String, conversationId: String): Boolean = synchronized(this) {
        val key = "$profileId|$conversationId|${actionId.trim()}"
        if (actionId.isBlank()) return false
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (prefs.getString(key, null) != null) return false
        prefs.edit().putString(key, "claimed").apply()
        true
    }

    @Synchronized
    fun mark(context: Context, actionId: String, profileId: String, conversationId: String, stage: String) {
        val key = "$profileId|$conversationId|${actionId.trim()}"
        if (actionId.isBlank()) return
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(key, stage).apply()
    }
}
