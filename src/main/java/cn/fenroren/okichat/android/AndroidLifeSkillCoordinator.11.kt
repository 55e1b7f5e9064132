package cn.fenroren.okichat.android

import android.content.Context

class AndroidLifeSkillCoordinator {
    data class TurnEvaluationOutcome(
        val skill: AndroidLifeSkillCapability?,
        val card: AndroidLifeSkillCardPayload?,
        val promptAugmentation: String
    )

    private data class GameDirectCardSpec(
        val capabilityId: String,
        val packageId: String,
        val title: String,
        val subtitle: String,
        val entryRoute: String,
        val accentHex: String
    )

    companion object {
        val shared: AndroidLifeSkillCoordinator = AndroidLifeSkillCoordinator()
    }

    fun evaluateTurnWithCapabilityId(
        context: Context? = null,
        text: String,
        explicitSkill: AndroidLifeSkillCapability? = null,
        explicitCapabilityId: String? = null,
        profileId: String = "default"
    ): TurnEvaluationOutcome {
        attachContext(context)
        val clean = text.trim()
        // The cloud path runs only when no explicit skill is given and the capability id is
        // non-blank; an explicit skill always goes straight to evaluateTurn.
        if (
            explicitSkill == null &&
            !explicitCapabilityId.isNullOrBlank()
        ) {
            // The id is compared in canonical form, so any alias of iot_mijia_home goes to the
            // natural-language home path and skips cloud matching.
            if (AndroidLittleWorldCapabilityStore.canonicalCapabilityId(explicitCapabilityId) == "iot_mijia_home") {
                return AndroidLittleWorldCapabilityStore.evaluateChatTurnWithNaturalLanguage(
                    context = context,
                    text = clean,
                    explicitSkill = null,
                    explicitCapabilityId = "iot_mijia_home",
                    profileId = profileId
                )
            }
            val cloudOutcome = evaluateCloudMatch(context, clean, explicitCapabilityId, profileId)
            if (cloudOutcome != null) {
                return cloudOutcome
            }
        }
        // Receives the untrimmed text, unlike the cloud path.
        return evaluateTurn(context, text, explicitSkill, profileId)
    }

    private fun evaluateCloudMatch(
        context: Context?,
        clean: String,
        explicitCapabilityId: String,
        profileId: String
    ): TurnEvaluationOutcome? {
        // Both stores are initialized before the enabled-id lookup and the match detection below.
        if (context != null) {
            AndroidCloudCapabilityStore.shared.initFromContext(context)
            AndroidMijiaSmartHomeStore.shared.initFromContext(context)
        }
        // Without a context no per-profile allow-list is computed and null is passed on.
        val smarthomeOnly = if (context != null) {
            AndroidLittleWorldCapabilityStore.enabledCloudCapabilityIds(context, profileId)
        } else {
            null
        }
        val cloudMatch = AndroidCloudCapabilityStore.shared.detectCloudCapabilityMatch(
            context = context,
            text = clean,
            explicitCapabilityId = explicitCapabilityId,
            profileId = profileId,
            allowedCapabilityIds = smarthomeOnly
        ) ?: return null
        // A blank turn falls back to the capability's first sample prompt, then its title.
        val (payload, augmentation) = AndroidCloudCapabilityStore.shared.evaluateTurn(
            context = context,
            item = cloudMatch.item,
            trimmedText = clean.ifBlank { cloudMatch.item.samplePrompts.firstOrNull() ?: cloudMatch.item.title },
            triggerKind = cloudMatch.triggerKind,
            matchedSignal = cloudMatch.matchedSignal,
            profileId = profileId
        )
        val card: AndroidLifeSkillCardPayload = AndroidLifeSkillCardPayload.DynamicCloud(payload)
        // Recorded per profile before returning; skill stays null because the card comes from a
        // cloud capability.
        recordLatestCard(card, profileId)
        return TurnEvaluationOutcome(skill = null, card = card, promptAugmentation = augmentation)
    }
}
