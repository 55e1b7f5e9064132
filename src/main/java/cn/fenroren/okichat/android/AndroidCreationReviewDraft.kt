/*
 * Holds a new role's form answers and turns them into an AndroidCreationDraft. isComplete tells
 * whether the required answers are filled in. toCreationDraft trims the answers and builds the
 * description and life-facts text from them. toQuickCreationDraft fills in defaults for the
 * creator, the form of address and the relationship, then delegates to toCreationDraft and marks
 * whether the address is the placeholder.
 */
package cn.fenroren.okichat.android

data class AndroidCreationReviewDraft(
    val roleId: String,
    val relationship: String,
    val displayName: String,
    val gender: String,
    val age: String,
    val origin: String,
    val work: String,
    val personality: String,
    val shortcoming: String,
    val selfMatter: String,
    val oneSentence: String,
    val speakingStyle: String,
    val catchphrase: String
) {
    /**
     * Only these eight answers are required. roleId, selfMatter, oneSentence, speakingStyle and
     * catchphrase may be blank. An answer made only of whitespace counts as empty.
     */
    val isComplete: Boolean
        get() = listOf(relationship, displayName, gender, age, origin, work, personality, shortcoming)
            .all { it.trim().isNotEmpty() }

    fun toCreationDraft(
        creatorDisplayName: String,
        addressUserAs: String,
        relationshipValue: String
    ): AndroidCreationDraft {
        // When oneSentence is blank, the seed is built from the name and personality. For example,
        // displayName "Ann" with a blank personality gives "Ann。", and if both are blank the fixed
        // sentence is used.
        val seed = oneSentence.trim().ifBlank {
            val params = listOf(displayName.trim(), personality.trim()).filter { it.isNotBlank() }
            if (params.isEmpty()) "一个刚刚诞生的 OKI。" else "${params.joinToString("，")}。"
        }
        // These five lines are always present, even when an answer is blank, which leaves a bare
        // label such as "多大：".
        val origins = mutableListOf(
            "多大：${age.trim()}",
            "哪里人/出身：${origin.trim()}",
            "做什么/经历：${work.trim()}",
            "性格/怪癖/在乎：${personality.trim()}",
            "短板/不擅长：${shortcoming.trim()}"
        )
        val selfLine = selfMatter.trim()
        // The selfMatter line is appended last, and only when it has text.
        if (selfLine.isNotEmpty()) origins.add("自己的一件事：$selfLine")
        val originText = origins.joinToString("\n")
        // For example, work "教师", personality "安静" and shortcoming "急躁" give "教师 安静 短板是急躁". This
        // persona follows the seed on a second line of the description.
        val persona = "${work.trim()} ${personality.trim()} 短板是${shortcoming.trim()}"
        // relationshipValue and roleId are passed as given. Every other text field is trimmed.
        return AndroidCreationDraft(
            displayName = displayName.trim(),
            creatorDisplayName = creatorDisplayName.trim(),
            description = "$seed\n确认后的设定：$persona",
            lifeFacts = originText,
            speechExample = catchphrase.trim(),
            speakingStyle = speakingStyle.trim(),
            relationship = relationshipValue,
            roleId = roleId,
            addressUserAs = addressUserAs.trim()
        )
    }

    fun toQuickCreationDraft(creatorDisplayName: String = "", addressUserAs: String = ""): AndroidCreationDraft {
        // Blank or whitespace-only input falls back to "你". In the same way, a blank relationship
        // falls back to "companion" below.
        val creator = creatorDisplayName.trim().ifBlank { "你" }
        val addressAs = addressUserAs.trim().ifBlank { "你" }
        val creationDraft = toCreationDraft(
            creatorDisplayName = creator,
            addressUserAs = addressAs,
            relationshipValue = relationship.ifBlank { "companion" }
        )
        // addressUserAsIsPlaceholder is true both for an explicit "你" and for blank input that defaulted to it.
        return creationDraft.copy(addressUserAsIsPlaceholder = addressAs == "你")
    }
}
