/*
 * Lists and edits one profile's notebook, keeping a local snapshot in items that is reloaded from
 * dependencies.store after each change. On entry, server events are merged with the stored items,
 * and the merged events are written back to the store. Saving always writes to the local store
 * first. A saved event is then pushed to the server, and its remote id is stored on success. A
 * saved task gets a notification reminder scheduled instead. Deleting removes the local item,
 * cancels a task's reminder, deletes local copies and the server copy of a synced event, and
 * removes the item's file. Every save and delete ends by calling onContinuityChanged, and the
 * status line shows the last outcome message.
 */
package cn.fenroren.okichat.android

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The Oki's notebook for one profile: the photos, documents, events and reminder tasks kept from
 * the chat, filtered by kind. Events follow the server's notebook; a new line is an event or a task
 * with a reminder.
 */
@Composable
internal fun AndroidNotebookScreen(
    profile: AndroidChatProfile,
    dependencies: AndroidChatNotebookDependencies,
    onBack: () -> Unit,
) {
    // The palette holds six colours in a fixed argument order, with one set for dark mode and one
    // for light.
    val isDark = LocalAndroidAccountIsDark.current
    val palette = if (isDark) {
        AndroidNotebookPalette(Color(0xFF121214), Color(0xFF1C1C1F), Color(0xFF26262A), Color(0xFFF5F5F7), Color(0xFF9C9894), Color(0xFF323236))
    } else {
        AndroidNotebookPalette(Color(0xFFF7F4EF), Color.White, Color(0xFFF1ECE4), Color(0xFF1C1A17), Color(0xFF6E6B70), Color(0xFFE7E2DA))
    }
    // Remembered without a key, so the initial store load happens once. Later refreshes come only
    // from the explicit reassignments after each change.
    var items by remember { mutableStateOf(dependencies.store.load()) }
    var filter by remember { mutableStateOf(AndroidNotebookFilter.EVENT) }
    var editorMode by remember { mutableStateOf<AndroidNotebookEditorMode?>(null) }
    var editorText by remember { mutableStateOf("") }
    // The default of 60 matches the "1小时后" chip, so that chip starts selected.
    var reminderMinutes by remember { mutableStateOf(60L) }
    var status by remember { mutableStateOf<String?>(null) }

    // The merge starts from a fresh store load rather than from items. Only merged EVENT items are
    // upserted back, yet items takes the whole merged list. A failure leaves the local list as it
    // is and only sets the status.
    LaunchedEffect(profile.profileId) {
        dependencies.remoteService.listEvents(profile.profileId, profile.conversationId, dependencies.deviceName) { outcome ->
            if (outcome is AndroidNotebookRemoteOutcome.Events) {
                val merged = AndroidNotebookContract.mergeServerEvents(dependencies.store.load(), profile.profileId, outcome.value)
                merged.filter { it.kind == AndroidNotebookKind.EVENT }.forEach { dependencies.store.upsert(it) }
                items = merged
            } else if (outcome is AndroidNotebookRemoteOutcome.Failure) {
                status = "本子暂时没能同步（${outcome.code}）"
            }
        }
    }

    fun save() {
        // Text is trimmed, then clipped to MAX_TEXT_LENGTH. Blank input returns early, leaving the
        // editor open with its text.
        val text = editorText.trim().take(AndroidNotebookContract.MAX_TEXT_LENGTH)
        if (text.isEmpty()) return
        when (editorMode) {
            AndroidNotebookEditorMode.EVENT -> {
                // The event is stored locally first and is sent to the server only once the local
                // add reports Saved.
                val added = dependencies.store.add(
                    AndroidNotebookItem(
                        profileId = profile.profileId,
                        kind = AndroidNotebookKind.EVENT,
                        title = text,
                        body = text,
                        source = AndroidNotebookSource.MANUAL,
                    ),
                )
                if (added is AndroidNotebookMutationOutcome.Saved) {
                    dependencies.remoteService.addEvent(profile.profileId, profile.conversationId, text, dependencies.deviceName) { outcome ->
                        if (outcome is AndroidNotebookRemoteOutcome.Saved) {
                            // The returned remote id is attached by upserting a copy of the saved
                            // item, and the list is reloaded a second time after the one at the
                            // end of save.
                            dependencies.store.upsert(added.item.copy(remoteId = outcome.value.id))
                            items = dependencies.store.load()
                        } else if (outcome is AndroidNotebookRemoteOutcome.Failure) {
                            // A remote failure keeps the local event and only reports that the
                            // cloud copy is missing.
                            status = "已记在本机，云端暂未同步（${outcome.code}）"
                        }
                    }
                } else if (added is AndroidNotebookMutationOutcome.Failure) {
                    status = "没有记下（${added.code}）"
                }
            }
            AndroidNotebookEditorMode.TASK -> {
                // The reminder time is now plus minutes × 60,000 ms: 60 gives 3,600,000 ms ahead,
                // and 1440 ("明天此时") gives 86,400,000 ms.
                val task = AndroidNotebookItem(
                    profileId = profile.profileId,
                    kind = AndroidNotebookKind.TASK,
                    title = text,
                    body = text,
                    source = AndroidNotebookSource.MANUAL,
                    reminderAtEpochMillis = System.currentTimeMillis() + reminderMinutes * 60_000L,
                    taskStatus = AndroidNotebookTaskStatus.PENDING,
                    reminderDeliveryMode = AndroidReminderDeliveryMode.NOTIFICATION,
                )
                when (val added = dependencies.store.add(task)) {
                    is AndroidNotebookMutationOutcome.Saved -> {
                        // The reminder is scheduled only for a task that was saved; the scheduled
                        // flag picks between the success text and the error code.
                        val scheduled = dependencies.reminderScheduler.schedule(added.item, dependencies.accountId, profile.displayName)
                        status = if (scheduled.scheduled) "提醒已设好" else "提醒没有设上（${scheduled.errorCode}）"
                    }
                    is AndroidNotebookMutationOutcome.Failure -> status = "没有记下（${added.code}）"
                }
            }
            // With no editor mode nothing is stored, but the cleanup below still runs.
            null -> Unit
        }
        // This cleanup runs after both branches even when the local add failed, so the editor
        // closes and the list reloads either way.
        dependencies.onContinuityChanged()
        editorMode = null
        editorText = ""
        items = dependencies.store.load()
    }

    fun delete(item: AndroidNotebookItem) {
        dependencies.store.delete(item.id)
        // Only tasks have reminders to cancel.
        if (item.kind == AndroidNotebookKind.TASK) dependencies.reminderScheduler.cancel(item, dependencies.accountId)
        // For a synced event, other local entries in the current items snapshot with the same
        // remote id are deleted as well. The server delete follows, and if it fails only the
        // status changes; the local removal stands.
        item.remoteId?.let { remoteId ->
            AndroidNotebookContract.matchingLocalEventIds(items, profile.profileId, remoteId)
                .forEach { dependencies.store.delete(it) }
            dependencies.remoteService.deleteEvent(profile.profileId, profile.conversationId, remoteId, dependencies.deviceName) { outcome ->
                if (outcome is AndroidNotebookRemoteOutcome.Failure) status = "云端没有删掉（${outcome.code}）"
            }
        }
        // The item's file is removed through fileStore.deleteOwned, whatever the item's kind.
        dependencies.fileStore.deleteOwned(item.localPath)
        dependencies.onContinuityChanged()
        items = dependencies.store.load()
    }

    // Back first closes an open editor; only a second back leaves the screen.
    BackHandler(onBack = { if (editorMode != null) editorMode = null else onBack() })
    Column(Modifier.fillMaxSize().background(palette.background).statusBarsPadding().navigationBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The top back button calls onBack directly, even while the editor is open.
            TextButton(onClick = onBack, content = backButtonLabel)
            Text("${profile.displayName}的小本本", color = palette.primary, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // Save appears only while editing and is disabled for blank text; save() trims again
            // before storing.
            if (editorMode != null) TextButton(onClick = ::save, enabled = editorText.isNotBlank(), content = saveButtonLabel)
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            AndroidNotebookFilter.entries.forEach { entry ->
                FilterChip(selected = filter == entry, onClick = { filter = entry }, label = { Text(filterLabel(entry), fontSize = 12.sp) })
            }
        }
        status?.let { Text(it, color = palette.secondary, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) }
        val mode = editorMode
        if (mode != null) {
            Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = editorText,
                    onValueChange = { editorText = it.take(AndroidNotebookContract.MAX_TEXT_LENGTH) },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(if (mode == AndroidNotebookEditorMode.EVENT) "记下一件事" else "要提醒你做什么") },
                )
                if (mode == AndroidNotebookEditorMode.TASK) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The chips are 10, 60 and 1440 minutes; the selected chip is the one
                        // equal to reminderMinutes.
                        listOf(10L to "10分钟后", 60L to "1小时后", 24 * 60L to "明天此时").forEach { (minutes, label) ->
                            FilterChip(selected = reminderMinutes == minutes, onClick = { reminderMinutes = minutes }, label = { Text(label, fontSize = 12.sp) })
                        }
                    }
                }
            }
        } else {
            Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = { editorMode = AndroidNotebookEditorMode.EVENT }) { Text("记一件事") }
                TextButton(onClick = { editorMode = AndroidNotebookEditorMode.TASK }) { Text("加个提醒") }
            }
        }
        val visible = AndroidNotebookContract.visibleItems(items, filter)
        // The empty hint sits above the list; the LazyColumn is still composed, with no rows.
        if (visible.isEmpty()) {
            Text("这里还没有内容", color = palette.secondary, fontSize = 13.sp, modifier = Modifier.padding(16.dp))
        }
        LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Rows are keyed by item id, so they keep their identity when items is replaced by a
            // reload.
            items(visible, key = { it.id }) { item ->
                Surface(shape = RoundedCornerShape(14.dp), color = palette.surface, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            Text(item.title, color = palette.primary, fontSize = 15.sp)
                            // The reminder time is formatted with the pattern "M月d日 HH:mm". A
                            // non-PENDING status shows as 已提醒 for REMINDED and 已取消 for any other
                            // status. The body is shown only when it is non-blank and differs from
                            // the title, so a manual entry, whose body equals its title, shows the
                            // reminder part alone.
                            val detail = listOfNotNull(
                                item.reminderAtEpochMillis?.let { "提醒 " + SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(Date(it)) },
                                item.taskStatus?.takeIf { it != AndroidNotebookTaskStatus.PENDING }?.let { if (it == AndroidNotebookTaskStatus.REMINDED) "已提醒" else "已取消" },
                                item.body.takeIf { it != item.title && it.isNotBlank() },
                            ).joinToString(" · ")
                            if (detail.isNotEmpty()) Text(detail, color = palette.secondary, fontSize = 12.sp)
                        }
                        TextButton(onClick = { delete(item) }) { Text("删除", color = palette.secondary, fontSize = 12.sp) }
                    }
                }
            }
        }
    }
}

/**
 * The when is exhaustive over the filter enum, so adding a filter entry requires adding a label
 * here.
 */
private fun filterLabel(filter: AndroidNotebookFilter): String = when (filter) {
    AndroidNotebookFilter.IMAGE -> "图片"
    AndroidNotebookFilter.DOCUMENT -> "文档"
    AndroidNotebookFilter.EVENT -> "事件"
    AndroidNotebookFilter.TASK -> "提醒"
    AndroidNotebookFilter.CHAT -> "聊天"
}
