package cn.fenroren.okichat.android

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

class AndroidLifeSkillCoordinator {
    var activeVoiceCallCard: AndroidLifeSkillCardPayload? by mutableStateOf(null)

    var pendingVoiceCallSkillCard: AndroidLifeSkillCardPayload? by mutableStateOf(null)

    var pendingVoiceCallChatPrefillText: String? by mutableStateOf(null)

    var isExpressPhoneBindModalPresented: Boolean by mutableStateOf(false)

    var expressPhoneBindModalProfileId: String by mutableStateOf("")

    private fun readStringList(obj: JSONObject, key: String, alternateKey: String? = null): List<String> {
        // Tries key first, then alternateKey. Entries that are blank after trimming are dropped.
        val array = obj.optJSONArray(key) ?: alternateKey?.let { obj.optJSONArray(it) } ?: return emptyList()
        return (0 until array.length()).mapNotNull { idx -> array.optString(idx).trim().takeIf { it.isNotEmpty() } }
    }

    fun isKidsAcademyCoachScenario(scenarioId: String?): Boolean {
        val id = scenarioId?.trim().orEmpty()
        if (id.isEmpty()) return false
        return id.endsWith("_coach") || id in setOf("warm_sunshine_classroom", "sunny_english_garden", "brain_quest_castle")
    }

    fun stageCoachVoiceCallCardIfNeeded(
        context: Context,
        event: AndroidStartVoiceCallWithStageEvent,
        resolvedScenario: AndroidTheaterScenario?,
        profileId: String,
    ) {
        val scenarioId = resolvedScenario?.id.orEmpty()
        val shouldStageCoachCard =
            event.packageId == "com.oki.cap.kids-academy" ||
                isKidsAcademyCoachScenario(scenarioId)
        if (!shouldStageCoachCard) return

        // Blank or malformed stage JSON gives null, so every stage field below falls back to the
        // scenario or the base card.
        val stageObject = event.stageContextJson
            ?.takeIf { it.isNotBlank() }
            ?.let { runCatching { JSONObject(it) }.getOrNull() }
        // The checks run in order, so "dialect" beats "english", which beats the brain keywords.
        // For example, scenario "sunny_english_garden" gives "kids_english", and
        // "brain_quest_castle" gives "kids_brain_quest". Text matching none of them falls back to
        // "kids_mandarin".
        val mode = listOf(
            scenarioId,
            event.stageId.orEmpty(),
            event.scenarioName.orEmpty(),
            stageObject?.optString("scenarioId").orEmpty(),
            stageObject?.optString("itemId").orEmpty(),
            stageObject?.optString("title").orEmpty(),
        ).joinToString(" ").lowercase()
            .let { normalized ->
                when {
                    "dialect" in normalized -> "dialect_master"
                    "english" in normalized -> "kids_english"
                    "brain" in normalized || "poetry" in normalized || "idiom" in normalized -> "kids_brain_quest"
                    else -> "kids_mandarin"
                }
            }

        val store = AndroidCloudCapabilityStore.shared.also { it.initFromContext(context) }
        // If there is no capability for the derived mode, nothing is staged.
        val card = store.capability(mode) ?: return
        // Fallback order is activePhrase, then stage title, then scenario name; the result may
        // still be blank.
        val activePhrase = stageObject?.optString("activePhrase")?.trim()
            .orEmpty()
            .ifBlank { stageObject?.optString("title")?.trim().orEmpty() }
            .ifBlank { resolvedScenario?.name.orEmpty() }
        val dynamicCard = store.buildDynamicCard(
            context = context,
            card = card,
            preferredTitle = activePhrase.ifBlank { card.title },
            coachInsight = "voice_coach",
            focus = activePhrase.ifBlank { card.title },
            stars = store.totalStars(context, profileId).coerceAtLeast(0),
        ).let { base ->
            base.copy(
                headline = stageObject?.optString("actTitle")?.trim().orEmpty().ifBlank {
                    resolvedScenario?.actTitle ?: base.headline
                },
                primaryText = activePhrase.ifBlank { base.primaryText },
                secondaryText = stageObject?.optString("synopsis")?.trim().orEmpty().ifBlank {
                    resolvedScenario?.synopsis ?: base.secondaryText
                },
            )
        }
        val lifeSkillCard = AndroidLifeSkillCardPayload.DynamicCloud(dynamicCard)
        // Pending and active both hold the same card instance.
        pendingVoiceCallSkillCard = lifeSkillCard
        activeVoiceCallCard = lifeSkillCard
        bumpRevision()
    }

    internal fun isFalseTriggerChatUtterance(rawText: String): Boolean {
        val text = rawText.trim()
        // Blank input counts as a false trigger.
        if (text.isEmpty()) return true
        // Matching is by substring, so any text containing "我对" counts as a false trigger.
        val containsFalsePhrase = listOf("我先关灯睡了", "关灯睡了", "先睡了", "今天啃了最后两三块硬骨头", "硬骨头", "记一下：我对芒果严重过敏", "我对芒果严重过敏", "我对")
            .any { text.contains(it) }
        if (containsFalsePhrase) return true
        val normalized = text
            .trim { char -> char.isWhitespace() || char in "。！？，、.,!?…~～" }
        // After trimming whitespace and punctuation from both ends, only these bare interjections
        // count. For example, "嗯嗯。" becomes "嗯嗯" and matches.
        return normalized.length <= 2 && normalized in setOf("嗯", "嗯嗯", "哦", "噢", "啊", "哈哈")
    }

    companion object {
        val shared = AndroidLifeSkillCoordinator()
    }
}
