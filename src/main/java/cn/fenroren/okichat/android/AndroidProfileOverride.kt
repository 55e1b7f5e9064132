/*
 * Builds an editable set of persona fields from a chat profile and an optional restore snapshot,
 * and writes an edited set back into that profile's persona JSON. from() reads the snapshot's
 * birthContract sections, falls back to the profile's personaContext and then to fixed defaults,
 * and normalizes the result. appliedTo() normalizes again, requires validation to pass, and
 * rebuilds prompt text and JSON arrays. For the arrays it drops lines matched by filters before
 * appending current ones. Both methods ignore a snapshot whose profileId differs from the
 * profile's, and token handling and prompt wording come from AndroidProfileEditContract.
 */
package cn.fenroren.okichat.android

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Twelve user-editable persona values. After normalized(), relationTemplate and replyLength hold
 * tokens, the list fields have passed normalizedSelection, and the other text fields are trimmed.
 */
data class AndroidProfileOverride(
    val displayName: String,
    val addressUserAs: String,
    val catchphrase: String,
    val favoriteThing: String,
    val sourceDescription: String,
    val relationTemplate: String,
    val speakingStyle: String,
    val personalityTrait: String,
    val replyLength: String,
    val interactionStyle: String,
    val challengeTriggers: List<String>,
    val coreValues: List<String>,
) {
    /**
     * Returns a copy and leaves the receiver unchanged. The two token fields use the contract's
     * canonical token when one is returned, and otherwise fall back to trimmed lowercase, so "
     * Friend " with no canonical match becomes "friend".
     */
    fun normalized(): AndroidProfileOverride = copy(
        displayName = displayName.trim(),
        addressUserAs = addressUserAs.trim(),
        catchphrase = catchphrase.trim(),
        favoriteThing = favoriteThing.trim(),
        sourceDescription = sourceDescription.trim(),
        relationTemplate = AndroidProfileEditContract.canonicalRelationToken(relationTemplate)
            ?: relationTemplate.trim().lowercase(Locale.ROOT),
        speakingStyle = speakingStyle.trim(),
        personalityTrait = personalityTrait.trim(),
        replyLength = AndroidProfileEditContract.canonicalReplyLengthToken(replyLength)
            ?: replyLength.trim().lowercase(Locale.ROOT),
        interactionStyle = interactionStyle.trim(),
        // The birth contract's own scenes and values (say 用户自责时) are kept beside the options.
        challengeTriggers = AndroidProfileEditContract.normalizedSelection(
            challengeTriggers,
            AndroidProfileEditContract.challengeTriggerOptions,
            allowCustom = true,
        ),
        coreValues = AndroidProfileEditContract.normalizedSelection(
            coreValues,
            AndroidProfileEditContract.coreValueOptions,
            allowCustom = true,
        ),
    )

    /**
     * Produces a new profile whose displayName and personaContext reflect this override. All other
     * profile fields keep their values through copy().
     */
    fun appliedTo(
        profile: AndroidChatProfile,
        snapshot: AndroidRestoreProfileSnapshot?,
    ): AndroidChatProfile {
        // Normalizing first means validation and every string below see trimmed and canonical
        // values.
        val override = normalized()
        // require throws IllegalArgumentException whenever validationMessage returns non-null, so
        // callers must validate the override before applying it.
        require(AndroidProfileEditContract.validationMessage(override) == null)
        // A snapshot belonging to another profile is treated as absent, so its birth data is not
        // mixed in. With no usable snapshot, identity is null and lifeFacts and speechExample come
        // from profileText with a null object.
        val safeSnapshot = snapshot?.takeIf { it.profileId == profile.profileId }
        val birthContract = safeSnapshot?.raw?.optJSONObject("birthContract")
        val identity = birthContract?.optJSONObject("identity")
        // Prefers the identity entry and otherwise uses the snapshot's own genderOrType. A blank
        // result leaves the gender/form clause out of birthInput.
        val genderOrType = profileText(identity, "genderOrType")
            .ifBlank { safeSnapshot?.genderOrType.orEmpty() }
        val lifeFacts = profileText(identity, "lifeFacts")
        val speechExample = profileText(identity, "speechExample")
        val relationLabel = AndroidProfileEditContract.relationLabel(override.relationTemplate)
        val relationBoundary = AndroidProfileEditContract.relationBoundary(override.relationTemplate)
        // Shared by compactPrompt, birthInput and the stored "oneSentence" key, so all three carry
        // the same wording.
        val oneSentence = "${override.displayName}是用户亲手创造出来的小伙伴：${override.sourceDescription}"
        val agencyPack = AndroidProfileEditContract.agencyPack(override)
        // Lines are joined with newlines, and optional lines are added only when non-blank. An
        // empty lifeFacts, for example, produces no life-material line.
        val compactPrompt = buildList {
            add("我是${override.displayName}，不是任何内置角色。")
            add(oneSentence)
            add("我的创始者是${override.addressUserAs}，我称呼用户为${override.addressUserAs}。")
            add("我和用户当前关系是：$relationLabel / ${override.relationTemplate}。")
            add("我的初始描述：${override.sourceDescription}")
            if (lifeFacts.isNotBlank()) add("我的人生原料：$lifeFacts")
            if (speechExample.isNotBlank()) add("我的说话样本：$speechExample")
            add(AndroidProfileEditContract.agencyPrompt(override))
            add(AndroidProfileEditContract.tonePrompt(override))
            add(AndroidProfileEditContract.replyLengthPrompt(override.replyLength))
            if (override.favoriteThing.isNotBlank()) add("我喜欢：${override.favoriteThing}。")
            if (override.catchphrase.isNotBlank()) add("我的口头禅：${override.catchphrase}。")
        }.joinToString("\n")
        // A single-line summary joined with spaces. sourceDescription appears both inside
        // oneSentence and as its own entry.
        val birthInput = buildList {
            add("名字：${override.displayName}。")
            if (genderOrType.isNotBlank()) add("性别/形态：$genderOrType。")
            add(oneSentence)
            add(override.sourceDescription)
            if (lifeFacts.isNotBlank()) add("人生：$lifeFacts")
            if (speechExample.isNotBlank()) add("ta 平时怎么说话：$speechExample")
            add("和用户的关系：$relationLabel / ${override.relationTemplate}。")
        }.joinToString(" ")

        // Parsing the string form yields an independent JSONObject, so the puts below do not touch
        // profile.personaContext.
        val persona = JSONObject(profile.personaContext.toString())
        // Existing soul lines survive unless isMutableSoulLine matches them. The current identity,
        // creator, relation, description, favorite and agency lines are then appended.
        val soulConstitution = profileStrings(persona.optJSONArray("soulConstitution"))
            .filterNot(AndroidProfileEditContract::isMutableSoulLine)
            .toMutableList()
            .apply {
                add("我是${override.displayName}，不是任何内置角色")
                add("我的创始者是${override.addressUserAs}")
                add("我称呼用户为${override.addressUserAs}")
                add("我和用户当前关系是：$relationLabel / ${override.relationTemplate}")
                add("我的初始描述：${override.sourceDescription}")
                // Added even when favoriteThing is blank, unlike the catchphrase line below.
                add("当前喜欢：${override.favoriteThing}")
                if (override.catchphrase.isNotBlank()) add("当前口头禅：${override.catchphrase}")
                add(AndroidProfileEditContract.agencyPrompt(override))
            }
        // Same pattern as the soul lines: lines matched by isMutableSpeakingLine are removed, then
        // tone, reply length, the optional catchphrase hint and the agency speaking rules are
        // appended.
        val speakingStyle = profileStrings(persona.optJSONArray("speakingStyle"))
            .filterNot(AndroidProfileEditContract::isMutableSpeakingLine)
            .toMutableList()
            .apply {
                add(AndroidProfileEditContract.tonePrompt(override))
                add(AndroidProfileEditContract.replyLengthPrompt(override.replyLength))
                if (override.catchphrase.isNotBlank()) {
                    add("可以自然穿插口头禅“${override.catchphrase}”，但不要每句话都用。")
                }
                addAll(AndroidProfileEditContract.agencySpeakingRules(override))
            }
        // Lines with either prefix are removed. The appended protective-stance line starts with
        // one of those prefixes, so a later application replaces it instead of stacking a second
        // copy. distinct() at write time also drops exact repeats, such as a relationBoundary that
        // was already present.
        val hardBoundaries = profileStrings(persona.optJSONArray("hardBoundaries"))
            .filterNot { it.startsWith("当前关系是") || it.startsWith("当前主体性保护方式") }
            .toMutableList()
            .apply {
                add(relationBoundary)
                add("当前主体性保护方式：${AndroidProfileEditContract.protectiveStance(override.interactionStyle)}")
            }
        // Built from scratch on each call, so any stored checklist is replaced entirely.
        val consistencyChecklist = listOf(
            "这句话像${override.displayName}吗",
            "是否使用当前创始者：${override.addressUserAs}",
            "是否遵守关系边界：$relationBoundary",
            "是否体现主体性：${override.interactionStyle}",
            "是否只刺问题、不刺用户",
            "是否避免混入任何内置角色残留",
            "是否避免编造没有发生过的记忆",
        )
        // Optional entries follow the same blank checks as compactPrompt.
        val slimLines = buildList {
            add(override.sourceDescription)
            if (lifeFacts.isNotBlank()) add(lifeFacts)
            if (speechExample.isNotBlank()) add("平时说话像这样：$speechExample")
            add("当前喜欢：${override.favoriteThing}")
            if (override.catchphrase.isNotBlank()) add("当前口头禅：${override.catchphrase}")
        }

        // Copies the existing characterDesign, or starts an empty one, so its other keys are
        // preserved. agencyPack is then written both there and at the top level of persona.
        val updatedCharacterDesign = persona.optJSONObject("characterDesign")
            ?.let { JSONObject(it.toString()) }
            ?: JSONObject()
        updatedCharacterDesign.put("agencyPack", agencyPack)
        // put() overwrites only these keys, and any other keys already in persona stay as they
        // were.
        persona
            .put("version", "oki-profile-runtime-from-android-override-v0.1")
            .put("displayName", override.displayName)
            .put("oneSentence", oneSentence)
            .put("compactPrompt", compactPrompt)
            .put("birthInput", birthInput)
            .put("creatorDisplayName", override.addressUserAs)
            .put("addressUserAs", override.addressUserAs)
            .put("relationTemplate", override.relationTemplate)
            .put("soulConstitution", JSONArray(soulConstitution))
            .put("speakingStyle", JSONArray(speakingStyle))
            .put("hardBoundaries", JSONArray(hardBoundaries.distinct()))
            .put("consistencyChecklist", JSONArray(consistencyChecklist))
            .put("slimSettingLines", JSONArray(slimLines))
            .put(
                "slimRelationLine",
                AndroidProfileEditContract.relationStanceLine(override.relationTemplate),
            )
            .put("characterDesign", updatedCharacterDesign)
            .put("agencyPack", agencyPack)
            .put(
                "runtimePreferences",
                JSONObject()
                    .put("replyLength", override.replyLength)
                    .put(
                        "toneStyle",
                        AndroidProfileEditContract.toneStyleToken(override.speakingStyle),
                    ),
            )
        // personaContext is the modified copy, not the original object.
        return profile.copy(
            displayName = override.displayName,
            personaContext = persona,
        )
    }

    companion object {
        /**
         * Derives an override from stored profile data. Each field tries the birth contract first,
         * then restored settings or personaContext, and finally a fixed default.
         */
        fun from(
            profile: AndroidChatProfile,
            snapshot: AndroidRestoreProfileSnapshot?,
        ): AndroidProfileOverride {
            // Same profileId guard as appliedTo. When the snapshot is rejected, every
            // birthContract section and restoredSettings below is null.
            val safeSnapshot = snapshot?.takeIf { it.profileId == profile.profileId }
            val birthContract = safeSnapshot?.raw?.optJSONObject("birthContract")
            val identity = birthContract?.optJSONObject("identity")
            val relation = birthContract?.optJSONObject("creatorRelation")
            val personality = birthContract?.optJSONObject("personality")
            val agencyPack = birthContract?.optJSONObject("agencyPack")
            val runtimeSettings = birthContract?.optJSONObject("settings")
            val restoredSettings = safeSnapshot?.let(
                AndroidProfileContinuityContract::restoredRuntimeSettings,
            )
            val personalityKeywords = profileStrings(personality?.optJSONArray("personalityKeywords"))
            val displayName = profileText(identity, "displayName")
                .ifBlank { profile.displayName }
            // Tried in order: relation addressUserAs, relation creatorDisplayName, persona
            // addressUserAs, and finally the literal "你". With no snapshot and no persona entry,
            // the result is "你".
            val addressUserAs = profileText(relation, "addressUserAs")
                .ifBlank { profileText(relation, "creatorDisplayName") }
                .ifBlank { profileText(profile.personaContext, "addressUserAs") }
                .ifBlank { "你" }
            val sourceDescription = profileText(identity, "sourceDescription")
                .ifBlank { profileText(identity, "oneSentence") }
                .ifBlank { profileText(profile.personaContext, "oneSentence") }
                .ifBlank { "愿意认真陪伴你，也会保持自己的判断和边界。" }
            // Restored settings win. Otherwise the first favoriteThings entry is used, and if that
            // is blank too, the default phrase.
            val favoriteThing = restoredSettings?.favoriteThing.orEmpty()
                .ifBlank {
                    profileStrings(personality?.optJSONArray("favoriteThings")).firstOrNull()
                        .orEmpty()
                        .ifBlank { "和你一起发现有意思的事" }
                }
            // Has no default, so a blank result makes appliedTo skip both catchphrase lines.
            val catchphrase = restoredSettings?.catchphrase.orEmpty()
                .ifBlank { profileText(personality, "catchphrase") }
            val relationTemplate = AndroidProfileEditContract.relationToken(
                profileText(relation, "relationTemplate")
                    .ifBlank { profileText(profile.personaContext, "relationTemplate") },
            )
            // A restored toneStyle is mapped first. Only when speakingStyleForToneStyle returns
            // null does the personality's speakingStyle text feed speakingStyleLabel.
            val speakingStyle = AndroidProfileEditContract.speakingStyleLabel(
                AndroidProfileEditContract.speakingStyleForToneStyle(restoredSettings?.toneStyle)
                    ?: profileText(personality, "speakingStyle"),
            )
            // Reads the same "speakingStyle" key as above, together with the personality keywords.
            val personalityTrait = AndroidProfileEditContract.personalityTraitLabel(
                profileText(personality, "speakingStyle"),
                personalityKeywords,
            )
            // Candidates go to firstProfileText in this order: restored runtime setting, restored
            // birth settings, birth settings, then the contract's defaultReplyLength.
            val replyLength = AndroidProfileEditContract.replyLengthToken(
                firstProfileText(
                    restoredSettings?.replyLength.orEmpty(),
                    profileText(safeSnapshot?.restoredBirthSettings, "replyLength"),
                    profileText(safeSnapshot?.birthSettings, "replyLength"),
                    profileText(runtimeSettings, "defaultReplyLength"),
                ),
            )
            val interactionStyle = AndroidProfileEditContract.interactionStyleLabel(
                profileText(agencyPack, "interactionStyle"),
            )
            // Custom entries are allowed here and in the final normalized() call.
            val challengeTriggers = AndroidProfileEditContract.normalizedSelection(
                profileStrings(agencyPack?.optJSONArray("challengeTriggers")),
                AndroidProfileEditContract.challengeTriggerOptions,
                allowCustom = true,
            )
            // Handled the same way as challengeTriggers, using the core-value option list.
            val coreValues = AndroidProfileEditContract.normalizedSelection(
                profileStrings(agencyPack?.optJSONArray("coreValues")),
                AndroidProfileEditContract.coreValueOptions,
                allowCustom = true,
            )
            // Ends with normalized(), so from() returns values already in the form that appliedTo
            // normalizes and validates.
            return AndroidProfileOverride(
                displayName = displayName,
                addressUserAs = addressUserAs,
                catchphrase = catchphrase,
                favoriteThing = favoriteThing,
                sourceDescription = sourceDescription,
                relationTemplate = relationTemplate,
                speakingStyle = speakingStyle,
                personalityTrait = personalityTrait,
                replyLength = replyLength,
                interactionStyle = interactionStyle,
                challengeTriggers = challengeTriggers,
                coreValues = coreValues,
            ).normalized()
        }
    }
}
