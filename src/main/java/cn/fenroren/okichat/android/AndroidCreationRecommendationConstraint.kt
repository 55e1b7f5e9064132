/*
 * Bundles an optional required gender and gender lean with lists of named and excluded role ids.
 */
package cn.fenroren.okichat.android

internal data class AndroidCreationRecommendationConstraint(
    val requiredGender: String? = null,
    val genderLean: String? = null,
    val namedRoleIds: List<String> = emptyList(),
    val excludedRoleIds: List<String> = emptyList(),
) {
    /**
     * Empty only when every field still has its default: both gender fields null and both id lists
     * empty.
     */
    fun isEmpty(): Boolean {
        return requiredGender == null &&
            genderLean == null &&
            namedRoleIds.isEmpty() &&
            excludedRoleIds.isEmpty()
    }
}
