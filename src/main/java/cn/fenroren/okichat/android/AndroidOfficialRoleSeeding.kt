package cn.fenroren.okichat.android

import android.content.Context
import android.content.SharedPreferences

/**
 * One-time seeding of the official built-in roles from the
 * [AndroidCreationProfileCatalog], compiled via [AndroidBirthContractCompiler].
 *
 * Guarded by a per-account flag in SharedPreferences.
 */
internal object AndroidOfficialRoleSeeding {

    /**
     * Compiles all individually-missing official roles:
     * - [existingRoleIds] contains roleIds for roles that are already present
     * - Only compiles roles whose roleId is NOT in [existingRoleIds]
     * - Returns only contracts that compiled and validated
     *
     * @param creatorDisplayName the account's designer name; defaults to "你"
     */
    fun seedMissingRolesDrafts(
        existingRoleIds: Set<String>,
        creatorDisplayName: String = "你",
    ): List<AndroidCompiledBirthContract> {
        // Each role is compiled on its own: one role already existing (or its
        // draft failing to compile) does not prevent the others.
        val resolvedCreatorDisplayName = creatorDisplayName.trim().ifBlank { "你" }
        // This is also true when a blank name fell back to the placeholder, so those drafts are
        // flagged the same way.
        val rolesUseDefaultCreatorName = resolvedCreatorDisplayName == "你"
        val contracts = mutableListOf<AndroidCompiledBirthContract>()
        for (profile in AndroidCreationProfileCatalog.profiles) {
            if (profile.role.roleId in existingRoleIds) continue
            val reviewDraft = AndroidCreationProfileCatalog.reviewDraft(profile.role.roleId)
                ?: continue
            val creationDraft = reviewDraft.toCreationDraft(
                resolvedCreatorDisplayName,
                resolvedCreatorDisplayName,
                profile.relationship,
            ).copy(addressUserAsIsPlaceholder = rolesUseDefaultCreatorName)
            // Roles that fail to compile or validate are skipped without any signal, so fewer
            // contracts than missing roles may come back.
            val contract = AndroidBirthContractCompiler.compile(creationDraft) ?: continue
            if (!AndroidBirthContractCompiler.validate(contract)) continue
            contracts += contract
        }
        return contracts
    }

    /**
     * One-time gate per [accountId]: skips when the account id cannot be
     * normalized, when the flag is already set, or when no published account
     * exists. Otherwise compiles the roles missing from the account's profile
     * snapshots and sets the flag.
     *
     * @param context Android context for SharedPreferences access
     * @param accountId the authenticated account id
     * @param publishedStore the store the published account is loaded from
     * @return always false
     */
    fun seedIfNeeded(
        context: Context,
        accountId: String,
        publishedStore: AndroidPublishedAccountStore,
    ): Boolean {
        val normalizedAccountId = normalizeAccountId(accountId) ?: return false
        val prefs: SharedPreferences = context.getSharedPreferences(
            "okichat_official_role_seeding_v1",
            Context.MODE_PRIVATE,
        )
        // The key includes the normalized id, so each account is gated on its own within one
        // preferences file.
        val seedKey = "okichat.officialRoleSeeding.v1.$normalizedAccountId"
        if (prefs.getBoolean(seedKey, false)) return false
        // If there is no published account the flag stays unset, so a later call tries again.
        val account = publishedStore.load(normalizedAccountId) ?: return false
        val snapshotProfileIds = account.snapshotBundle.profileSnapshots
            .map { it.roleId }
            .toSet()
        // No creator name is passed here, so the default placeholder name is always used.
        val compiled = seedMissingRolesDrafts(
            existingRoleIds = snapshotProfileIds,
        )
        // The flag is set whatever the compile result, so a run where every role failed is not
        // retried. apply() writes asynchronously.
        prefs.edit().putBoolean(seedKey, true).apply()
        if (compiled.isEmpty()) return false
        return false
    }

    data class Outcome(
        val expected: Int,
        val created: List<String>,
        val existing: List<String>,
        val failed: List<String>,
    )
}
