/*
 * Result of a notebook change: either the saved item or a failure code.
 */
package cn.fenroren.okichat.android

sealed interface AndroidNotebookMutationOutcome {
    data class Saved(val item: AndroidNotebookItem) : AndroidNotebookMutationOutcome

    data class Failure(val code: String) : AndroidNotebookMutationOutcome
}
