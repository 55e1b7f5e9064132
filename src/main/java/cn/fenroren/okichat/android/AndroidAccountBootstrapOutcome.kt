/*
 * Result of account bootstrap: either the parsed overview with its classified entry, or a string
 * failure code.
 */
package cn.fenroren.okichat.android

sealed interface AndroidAccountBootstrapOutcome {
    data class Success(
        val overview: AndroidAccountOverview,
        val entry: AndroidAccountEntry,
    ) : AndroidAccountBootstrapOutcome

    data class Failure(
        val code: String,
    ) : AndroidAccountBootstrapOutcome
}
