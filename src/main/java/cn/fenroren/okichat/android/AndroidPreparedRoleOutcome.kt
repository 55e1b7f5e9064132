/*
 * Result of preparing one role: Success with its prepared components, or Failure carrying only a
 * string code.
 */
package cn.fenroren.okichat.android

sealed interface AndroidPreparedRoleOutcome {
    data class Success(
        val components: AndroidPreparedRoleComponents,
    ) : AndroidPreparedRoleOutcome

    data class Failure(
        val code: String,
    ) : AndroidPreparedRoleOutcome
}
