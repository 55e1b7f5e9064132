/*
 * Keeps one profile's notebook items in a list field that every change replaces with a new list.
 * load returns the items newest first.
 */
package cn.fenroren.okichat.android

class InMemoryAndroidNotebookStore(
    private val profileId: String,
    seed: List<AndroidNotebookItem> = emptyList(),
) : AndroidNotebookStoring {
    /**
     * Seed items from other profiles are dropped here, and add and upsert reject them, so the list
     * holds only this profile's items.
     */
    private var items: List<AndroidNotebookItem> = seed.filter { it.profileId == profileId }

    override fun load(): List<AndroidNotebookItem> = items.sortedByDescending { it.createdAtEpochMillis }

    override fun add(item: AndroidNotebookItem): AndroidNotebookMutationOutcome {
        if (item.profileId != profileId || item.title.isBlank()) {
            return AndroidNotebookMutationOutcome.Failure("NOTEBOOK_ITEM_INVALID")
        }
        // The item's own id is left out of the count, so replacing a stored event still passes
        // when 30 events exist, but a new 31st event fails.
        if (item.kind == AndroidNotebookKind.EVENT && items.count { it.id != item.id && it.kind == AndroidNotebookKind.EVENT } >= 30) {
            return AndroidNotebookMutationOutcome.Failure("NOTEBOOK_EVENT_LIMIT")
        }
        // Cancelled tasks do not count toward the limit of 8 tasks.
        if (item.kind == AndroidNotebookKind.TASK && items.count { it.id != item.id && it.kind == AndroidNotebookKind.TASK && it.taskStatus != AndroidNotebookTaskStatus.CANCELLED } >= 8) {
            return AndroidNotebookMutationOutcome.Failure("NOTEBOOK_TASK_LIMIT")
        }
        // Removing the old item with the same id before appending keeps ids unique.
        items = items.filter { it.id != item.id } + item
        return AndroidNotebookMutationOutcome.Saved(item)
    }

    override fun upsert(item: AndroidNotebookItem): Boolean {
        if (item.profileId != profileId) return false
        items = items.filter { it.id != item.id } + item
        return true
    }

    override fun delete(itemId: String): AndroidNotebookItem? {
        val existing = items.firstOrNull { it.id == itemId } ?: return null
        items = items.filter { it.id != itemId }
        return existing
    }

    override fun markTaskReminded(itemId: String): Boolean {
        val exists = items.any { it.id == itemId }
        if (!exists) return false
        items = items.map {
            if (it.id == itemId) it.copy(taskStatus = AndroidNotebookTaskStatus.REMINDED) else it
        }
        return true
    }

    override fun clear(): Boolean {
        items = emptyList()
        return true
    }
}
