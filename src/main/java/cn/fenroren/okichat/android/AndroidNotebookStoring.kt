/*
 * Persistence contract for a notebook's items, where each mutation reports its result as a
 * Boolean, an outcome, or the removed item.
 */
package cn.fenroren.okichat.android

interface AndroidNotebookStoring {
    fun load(): List<AndroidNotebookItem>
    fun add(item: AndroidNotebookItem): AndroidNotebookMutationOutcome
    fun upsert(item: AndroidNotebookItem): Boolean
    fun delete(itemId: String): AndroidNotebookItem?
    fun markTaskReminded(itemId: String): Boolean
    fun clear(): Boolean
}
