/*
 * Shows and edits the long-term memory the server keeps for one chat profile, in two sections: a
 * portrait editor and a list of role stories. When a profile is entered, the portrait load and the
 * story list request start together. Every service callback moves onto the composition's coroutine
 * scope before a helper writes the result into the remembered state holders. The editor moves
 * through AndroidPortraitEditorContract's beginLoad, beginSave or beginClear before each request
 * is sent. The reload, save and clear paths all share one requestGeneration counter.
 * memoryFailureMessage turns the service's failure codes into the text the user sees.
 */
package cn.fenroren.okichat.android

import android.os.Build
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The memory tab of the settings screen: the long-term portrait the server keeps of the user, which
 * can be edited, reloaded and cleared, and the role stories, each of which can be forgotten.
 */
@Composable
internal fun AndroidMemorySettingsContent(
    profile: AndroidChatProfile,
    palette: AndroidSettingsPalette,
    memoryService: AndroidMemoryServing,
    deviceName: String = Build.MODEL,
) {
    // This scope belongs to the composition and is cancelled when the composable leaves, so
    // callbacks that arrive afterwards launch nothing and write no state.
    val scope = rememberCoroutineScope()
    // The holders keyed on profileId are rebuilt with fresh values when the profile changes, so
    // the editor, status, counter, stories, loading flag and feedback all reset together.
    val editorState = remember(profile.profileId) { mutableStateOf(AndroidPortraitEditorState()) }
    val portraitStatus = remember(profile.profileId) { mutableStateOf<Pair<String, Boolean>?>(null) }
    // The counter starts at 0, and reloadPortrait increments it before reading it, so the first
    // load runs as generation 1.
    val requestGeneration = remember(profile.profileId) { mutableIntStateOf(0) }
    // This holder is not keyed on profileId, unlike its neighbours, so an open clear dialog stays
    // open across a profile change.
    val confirmClear = remember { mutableStateOf(false) }
    val roleStories = remember(profile.profileId) { mutableStateOf<List<AndroidServerMemory>>(emptyList()) }
    // The flag starts true so that the "no stories" hint stays hidden until the first list answer
    // arrives.
    val storiesLoading = remember(profile.profileId) { mutableStateOf(true) }
    val roleStoryFeedback = remember(profile.profileId) { mutableStateOf<Pair<String, Boolean>?>(null) }
    // A non-null value opens the forget dialog for that story; this holder is also not keyed on
    // profileId.
    val forgetCandidate = remember { mutableStateOf<AndroidServerMemory?>(null) }

    // Both null messages mean the first load shows no success text, and a failed load shows the
    // text derived from the failure code.
    LaunchedEffect(profile.profileId) {
        reloadPortrait(
            memoryService, profile.profileId, deviceName, requestGeneration,
            editorState, portraitStatus, scope, null, null,
        )
        // Story loads carry no generation number; every outcome goes straight to
        // reloadRoleStoriesOutcome on the composition scope.
        memoryService.listMemories(profile.profileId, deviceName) { outcome ->
            scope.launch { reloadRoleStoriesOutcome(outcome, storiesLoading, roleStories) }
        }
    }

    val editor = editorState.value
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SettingsSectionContainer(
            title = AndroidMemoryContract.sectionTitles[0],
            icon = Icons.Filled.Psychology,
            palette = palette,
        ) {
            // The bullets are parsed from editor.loaded, which is the last text received from the
            // server, not from draft, so unsaved typing never shows up as a bullet.
            val items = AndroidMemoryContract.parsedPortraitItems(editor.loaded)
            // The empty hint waits for hasLoaded, so nothing is shown while the first load is
            // still in flight.
            if (editor.hasLoaded && items.isEmpty()) {
                Text(AndroidMemoryContract.emptyHint(profile.displayName), color = palette.secondary, fontSize = 13.sp)
            }
            items.forEach { item ->
                Text("· $item", color = palette.primary, fontSize = 14.sp)
            }
            // The date is appended only when dateText gives something: an empty date yields just
            // "最近聊到：<content>", otherwise " · <date>" follows the content.
            editor.conversationTopic?.let { topic ->
                Text(
                    "最近聊到：${topic.content}" + AndroidMemoryContract.dateText(topic.updatedAt).let { if (it.isEmpty()) "" else " · $it" },
                    color = palette.secondary,
                    fontSize = 12.sp,
                )
            }
            AndroidMemoryContract.dateText(editor.updatedAt).takeIf { it.isNotEmpty() }?.let {
                Text("更新于 $it", color = palette.secondary, fontSize = 12.sp)
            }
            // The field stays disabled until a load has finished and while any request is busy;
            // each keystroke copies the editor state with the new draft.
            OutlinedTextField(
                value = editor.draft,
                onValueChange = { editorState.value = editorState.value.copy(draft = it) },
                enabled = editor.hasLoaded && !editor.isBusy,
                modifier = Modifier.fillMaxWidth().heightIn(min = 96.dp),
                placeholder = { Text("写下你希望${profile.displayName}长期记住的你") },
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Saving is offered only for a dirty draft. The draft is captured before
                // beginSave, so the text sent and the text handed to savePortraitUpdate are the
                // same string even if state changes in between.
                TextButton(
                    enabled = editor.isDirty && !editor.isBusy,
                    onClick = {
                        val submitted = editorState.value.draft
                        editorState.value = AndroidPortraitEditorContract.beginSave(editorState.value)
                        memoryService.savePortrait(profile.profileId, submitted, deviceName) { outcome ->
                            scope.launch {
                                savePortraitUpdate(
                                    outcome, submitted, editorState, memoryService, profile.profileId,
                                    deviceName, requestGeneration, portraitStatus, scope,
                                )
                            }
                        }
                    },
                ) { Text("保存", color = Color(0xFFFF8A2D), fontWeight = FontWeight.Bold) }
                // Only a manual reload passes a success message, so the user sees "已重新加载。" after a
                // reload they asked for but not after the automatic first load.
                TextButton(
                    enabled = !editor.isBusy,
                    onClick = {
                        reloadPortrait(
                            memoryService, profile.profileId, deviceName, requestGeneration,
                            editorState, portraitStatus, scope, "已重新加载。", null,
                        )
                    },
                    content = reloadButtonText,
                )
                // Clearing needs a loaded, non-empty portrait. This button only opens the
                // confirmation dialog; the request itself is made from that dialog.
                TextButton(
                    enabled = editor.hasLoaded && editor.loaded.isNotEmpty() && !editor.isBusy,
                    onClick = { confirmClear.value = true },
                    content = clearButtonText,
                )
            }
            // The status pair is (text, isError), and error text is drawn in settingsRed.
            portraitStatus.value?.let { (text, isError) ->
                Text(text, color = if (isError) settingsRed else palette.secondary, fontSize = 12.sp)
            }
        }

        SettingsSectionContainer(
            title = AndroidMemoryContract.sectionTitles[1],
            icon = Icons.Filled.AutoStories,
            palette = palette,
        ) {
            // The hint appears only once loading has finished with no stories, never during
            // loading.
            if (!storiesLoading.value && roleStories.value.isEmpty()) {
                Text("还没有往事。", color = palette.secondary, fontSize = 13.sp)
            }
            roleStories.value.forEach { story ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(story.summary, color = palette.primary, fontSize = 14.sp)
                        AndroidMemoryContract.dateText(story.updatedAt).takeIf { it.isNotEmpty() }?.let {
                            Text(it, color = palette.secondary, fontSize = 11.sp)
                        }
                    }
                    // Tapping the chip only records the candidate; nothing is forgotten until the
                    // dialog below is confirmed.
                    Surface(
                        onClick = { forgetCandidate.value = story },
                        shape = RoundedCornerShape(12.dp),
                        color = palette.inset,
                        border = BorderStroke(1.dp, settingsRed.copy(alpha = 0.3f)),
                        content = forgetChipText,
                    )
                }
            }
            roleStoryFeedback.value?.let { (text, isError) ->
                Text(text, color = if (isError) settingsRed else palette.secondary, fontSize = 12.sp)
            }
        }
    }

    if (confirmClear.value) {
        AlertDialog(
            onDismissRequest = { confirmClear.value = false },
            title = { Text("清空长期记忆画像？") },
            text = clearProfileWarningText,
            confirmButton = {
                TextButton(
                    onClick = ClearPortraitClick(
                        memoryService, profile.profileId, deviceName, confirmClear,
                        editorState, portraitStatus, scope, requestGeneration,
                    ),
                    content = clearButtonText,
                )
            },
            dismissButton = { TextButton(onClick = { confirmClear.value = false }) { Text("取消") } },
        )
    }
    // The candidate is cleared before the request, so the dialog closes at once. The captured
    // story is handed on to handleForgetStoryOutcome together with the list and feedback holders.
    forgetCandidate.value?.let { story ->
        AlertDialog(
            onDismissRequest = { forgetCandidate.value = null },
            title = forgetMemoryTitleText,
            text = { Text(story.summary) },
            confirmButton = {
                TextButton(
                    onClick = {
                        forgetCandidate.value = null
                        memoryService.forgetMemory(profile.profileId, story.id, deviceName) { outcome ->
                            scope.launch { handleForgetStoryOutcome(outcome, roleStories, story, roleStoryFeedback) }
                        }
                    },
                    content = confirmForgetButtonText,
                )
            },
            dismissButton = { TextButton(onClick = { forgetCandidate.value = null }) { Text("取消") } },
        )
    }
}

/**
 * Loads the portrait under a new request generation, so the answer to an older load is dropped.
 * successMessage, when given, is shown once the portrait arrives; refreshFailureMessage replaces
 * the code-based text when the load fails.
 */
internal fun reloadPortrait(
    memoryService: AndroidMemoryServing,
    profileId: String,
    deviceName: String,
    requestGeneration: MutableIntState,
    editorState: MutableState<AndroidPortraitEditorState>,
    portraitStatus: MutableState<Pair<String, Boolean>?>,
    scope: CoroutineScope,
    successMessage: String?,
    refreshFailureMessage: String?,
) {
    // Incrementing before reading means each call gets a number higher than every earlier call:
    // with the counter at 3, this load becomes 4, and an answer to load 3 then no longer matches
    // the counter.
    requestGeneration.intValue += 1
    val generation = requestGeneration.intValue
    // The editor state goes through beginLoad before the request is sent, so the request starts
    // from the loading state.
    editorState.value = AndroidPortraitEditorContract.beginLoad(editorState.value)
    memoryService.loadPortrait(profileId, deviceName) { outcome ->
        scope.launch {
            reloadPortraitOutcome(
                generation, outcome, requestGeneration, editorState, portraitStatus,
                successMessage, refreshFailureMessage,
            )
        }
    }
}

/**
 * Runs the confirmed clear: the dialog closes, the editor shows the clear in progress, and the
 * outcome is handled on the composition's scope.
 */
internal fun clearPortrait(
    memoryService: AndroidMemoryServing,
    profileId: String,
    deviceName: String,
    confirmClear: MutableState<Boolean>,
    editorState: MutableState<AndroidPortraitEditorState>,
    portraitStatus: MutableState<Pair<String, Boolean>?>,
    scope: CoroutineScope,
    requestGeneration: MutableIntState,
) {
    // The dialog is dismissed before the request, so a slow clear cannot be confirmed twice from
    // the same dialog.
    confirmClear.value = false
    // Clearing does not bump the generation itself; the counter is passed on to
    // handleClearPortraitOutcome along with the service and scope.
    editorState.value = AndroidPortraitEditorContract.beginClear(editorState.value)
    memoryService.clearPortrait(profileId, deviceName) { outcome ->
        scope.launch {
            handleClearPortraitOutcome(
                outcome, editorState, memoryService, profileId, deviceName,
                requestGeneration, portraitStatus, scope,
            )
        }
    }
}

/** The text shown for a memory service failure code. */
internal fun memoryFailureMessage(code: String): String = when {
    // Order matters: the auth codes and "MEMORY_PROFILE_INVALID" are tested before the generic
    // "_INVALID" suffix, which would otherwise catch them. For example, "MEMORY_HTTP_503" gives
    // "记忆服务暂时不可用（503），请稍后重试。", and an unmatched code falls to the last branch with the code shown.
    code == "DEVICE_AUTH_MISSING" || code in DeviceAuthRepository.TERMINAL_AUTH_CODES -> "登录状态已失效，请重新登录后再试。"
    code == "MEMORY_TRANSPORT" -> "网络不稳定，记忆暂时没有同步，请稍后重试。"
    code == "MEMORY_PROFILE_INVALID" -> "当前角色信息无效，无法读取记忆。"
    code.endsWith("_INVALID") -> "记忆服务返回的内容无法识别，请稍后重试。"
    code.startsWith("MEMORY_HTTP_") -> "记忆服务暂时不可用（${code.removePrefix("MEMORY_HTTP_")}），请稍后重试。"
    else -> "记忆操作没有完成（$code），请稍后重试。"
}
