/*
 * Keeps the pending notebook reminders as one encrypted JSON blob under a single storage key, so
 * alarms can be rebuilt from it later. Every public method is synchronized and does a whole
 * read-modify-write: load decodes the full list, the mutators filter or append, and save rewrites
 * the blob, or deletes it when the list is empty. After each write the list is loaded again and
 * compared, so true means the stored data reads back as expected.
 */
package cn.fenroren.okichat.android

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

internal class AndroidNotebookReminderRegistry(
    private val encryptedStore: EncryptedBlobStore,
) {
    /**
     * Builds the default file-backed encrypted store from the context, passing the two strings
     * through unchanged.
     */
    constructor(context: Context) : this(
        AndroidEncryptedFileStore(
            context,
            "cn.fenroren.okichat.android.notebook-reminder-registry.aes-v1",
            "okichat_notebook_reminders_v1",
        ),
    )

    /**
     * Any read, parse or schema failure is swallowed, so a corrupt blob and a missing blob both
     * give an empty list.
     */
    @Synchronized
    fun load(): List<AndroidNotebookReminderRegistration> = runCatching {
        val stored = encryptedStore.read(STORAGE_KEY) ?: return emptyList()
        JSONObject(String(stored, Charsets.UTF_8)).toSnapshot()
    }.getOrElse { emptyList() }

    @Synchronized
    fun upsert(
        registration: AndroidNotebookReminderRegistration,
    ): Boolean {
        // Invalid entries are rejected before storage is touched, so nothing is written for them.
        if (!registration.valid()) return false
        // The entry with the same account:profile:task key is dropped and the new one appended, so
        // upsert replaces and never duplicates. For example, rescheduling task t1 moves it to the
        // end with its new time.
        val next = load()
            .filterNot { it.key == registration.key }
            .plus(registration)
        return save(next)
    }

    @Synchronized
    fun remove(
        accountId: String,
        profileId: String,
        taskId: String,
    ): Boolean = save(
        load().filterNot {
            // All three ids must match. Removing an absent entry still rewrites the same list and
            // returns save's result.
            it.accountId == accountId &&
                it.profileId == profileId &&
                it.taskId == taskId
        },
    )

    @Synchronized
    fun removeProfile(
        accountId: String,
        profileId: String,
    ): Boolean = save(
        load().filterNot { it.accountId == accountId && it.profileId == profileId },
    )

    /**
     * Success needs both the delete to succeed and a fresh load to come back empty.
     */
    @Synchronized
    fun clearAll(): Boolean =
        encryptedStore.remove(STORAGE_KEY) && load().isEmpty()

    private fun save(snapshots: List<AndroidNotebookReminderRegistration>): Boolean {
        // An empty list deletes the blob instead of storing an empty array.
        if (snapshots.isEmpty()) {
            return encryptedStore.remove(STORAGE_KEY) && load().isEmpty()
        }

        val encoded = JSONObject()
            .put("schemaVersion", SCHEMA_VERSION)
            .put("registrations", JSONArray(snapshots.map { it.toJson() }))
            .toString()
            .toByteArray(Charsets.UTF_8)
        // The read-back list is compared with == against the written list, in order.
        return encryptedStore.writeVerified(STORAGE_KEY, encoded) &&
            load() == snapshots
    }

    private fun JSONObject.toSnapshot(): List<AndroidNotebookReminderRegistration> {
        // check throws on any other version, and load turns that into an empty list.
        check(getInt("schemaVersion") == SCHEMA_VERSION)
        return getJSONArray("registrations").let { array ->
            List(array.length()) { index ->
                array.getJSONObject(index).let { item ->
                    AndroidNotebookReminderRegistration(
                        accountId = item.getString("accountId"),
                        profileId = item.getString("profileId"),
                        taskId = item.getString("taskId"),
                        okiName = item.getString("okiName"),
                        title = item.getString("title"),
                        reminderAtEpochMillis = item.getLong("reminderAtEpochMillis"),
                    )
                }
            }
        }
    }

    private fun AndroidNotebookReminderRegistration.toJson(): JSONObject =
        JSONObject()
            .put("accountId", accountId)
            .put("profileId", profileId)
            .put("taskId", taskId)
            .put("okiName", okiName)
            .put("title", title)
            .put("reminderAtEpochMillis", reminderAtEpochMillis)

    /**
     * The account id must already be in its normalized form. The length limits match the
     * truncation the scheduler applies to okiName and title.
     */
    private fun AndroidNotebookReminderRegistration.valid(): Boolean =
        normalizeAccountId(accountId) == accountId &&
            profileId.isNotBlank() &&
            profileId.length <= 160 &&
            taskId.isNotBlank() &&
            taskId.length <= 200 &&
            okiName.isNotBlank() &&
            okiName.length <= 120 &&
            title.isNotBlank() &&
            title.length <= 2_000 &&
            reminderAtEpochMillis > 0L

    /**
     * Used only by upsert to find the entry to replace.
     */
    private val AndroidNotebookReminderRegistration.key: String
        get() = "$accountId:$profileId:$taskId"

    private companion object {
        const val SCHEMA_VERSION = 1
        const val STORAGE_KEY = "notebook-reminders:v1"
    }
}
