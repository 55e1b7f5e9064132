/*
 * Result of a restore attempt. It is one of four cases: a staged restore with optional deferred
 * secondary profile ids and ranked role ids, a fast bootstrap payload, a coded failure with its
 * phase, or no profile.
 */
package cn.fenroren.okichat.android

sealed interface AndroidRestoreCoordinatorOutcome {
    data class Staged(
        val stage: AndroidDurableRestoreStage,
        val deferredSecondaryProfileIds: List<String> = emptyList(),
        val rankedRoleIds: List<String> = emptyList(),
    ) : AndroidRestoreCoordinatorOutcome

    data class FastBootstrapped(val payload: AndroidFastBootstrapPayload) : AndroidRestoreCoordinatorOutcome
    data class Failure(val code: String, val phase: String) : AndroidRestoreCoordinatorOutcome
    data object NoProfile : AndroidRestoreCoordinatorOutcome
}
