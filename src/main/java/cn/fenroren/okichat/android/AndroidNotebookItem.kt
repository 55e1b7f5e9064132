/*
 * Immutable record of one notebook entry owned by a profile; every optional attachment, reminder,
 * task and remote field defaults to null, so callers set only what applies to the entry's kind.
 */
package cn.fenroren.okichat.android

import java.util.Locale
import java.util.UUID

/**
 * Defaults run on each construction: each item gets a fresh lowercase random UUID and the current
 * clock time unless given.
 */
data class AndroidNotebookItem(
    val id: String = UUID.randomUUID().toString().lowercase(Locale.ROOT),
    val profileId: String,
    val kind: AndroidNotebookKind,
    val title: String,
    val body: String,
    val source: AndroidNotebookSource,
    val createdAtEpochMillis: Long = System.currentTimeMillis(),
    val messageId: String? = null,
    val assetId: String? = null,
    val localPath: String? = null,
    val mimeType: String? = null,
    val byteSize: Int? = null,
    val reminderAtEpochMillis: Long? = null,
    val taskStatus: AndroidNotebookTaskStatus? = null,
    val reminderDeliveryMode: AndroidReminderDeliveryMode? = null,
    val remoteId: String? = null,
    val rawText: String? = null,
    val remoteUrl: String? = null,
    val correctedAtEpochMillis: Long? = null,
)
