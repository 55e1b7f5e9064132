/*
 * Result of preparing a server reminder: either a ready notebook item or a failure code.
 */
package cn.fenroren.okichat.android

internal sealed interface AndroidServerReminderPreparation {
    data class Ready(val item: AndroidNotebookItem) : AndroidServerReminderPreparation
    data class Failure(val code: String) : AndroidServerReminderPreparation
}
