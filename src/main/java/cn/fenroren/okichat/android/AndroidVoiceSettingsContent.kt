/*
 * Shows and changes a companion's voice: which voice is in use, the system voices with previews,
 * recording and uploading a cloned voice, and the speaking speed. Local state starts from
 * voiceSettingsStore, and the server's view of the voice service arrives as events. Each server
 * action goes through perform, which marks the screen busy and sends the command through
 * voiceControl. Each answer is posted back to the main thread and handled in onEvent, which
 * updates the status line and, for a completed non-Sync command, saves the new settings. Switching
 * to another system voice and replacing an existing clone both wait for a confirmation dialog
 * first.
 */
package cn.fenroren.okichat.android

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * The voice tab of a companion's settings: the voice in use, the system voices (for the role's
 * gender, with a preview each), a cloned voice read in by the person, and the speaking speed.
 * Choices go to the voice server through AndroidVoiceControlClient and are kept in
 * [voiceSettingsStore]; [onVoiceSettingsChanged] hears each one that was saved.
 */
@Composable
internal fun AndroidVoiceSettingsContent(
    accountId: String,
    profile: AndroidChatProfile,
    role: AndroidRoleOption,
    palette: AndroidSettingsPalette,
    voiceSettingsStore: AndroidVoiceSettingsStore,
    tokenProvider: DeviceTokenProvider,
    deviceName: String,
    restoreSnapshot: AndroidRestoreProfileSnapshot? = null,
    onVoiceSettingsChanged: (AndroidVoiceSettings) -> Unit = {},
) {
    val context = LocalContext.current
    // Keyed on account and profile, so opening another profile reloads its saved settings. The
    // defaults built from the role and restoreSnapshot are passed to load with the key.
    val settings = remember(accountId, profile.profileId) {
        mutableStateOf(voiceSettingsStore.load(accountId, profile.profileId, AndroidVoiceSettingsContract.defaults(role, restoreSnapshot)))
    }
    // The server's view of the voice service: its voice list, mode and hasClone. It is filled by
    // State and Completed events and starts empty until the first Sync answers.
    val serviceState = remember { mutableStateOf(AndroidVoiceServiceState()) }
    val status = remember { mutableStateOf<String?>(null) }
    // Set by perform and cleared only by a Failure or Completed event; Status and State events
    // leave it set. While it is true, the voice rows, the clone switch and the record and delete
    // buttons are disabled.
    val busy = remember { mutableStateOf(false) }
    val playingVoiceId = remember { mutableStateOf<String?>(null) }
    // A tapped voice waiting for confirmation, and a captured clone recording waiting for
    // permission to replace the one on the server; each non-null value opens its dialog.
    val pendingVoiceId = remember { mutableStateOf<String?>(null) }
    val pendingClone = remember { mutableStateOf<AndroidVoiceCloneAudio?>(null) }
    val recording = remember { mutableStateOf(false) }
    val recordedSeconds = remember { mutableStateOf(0) }
    // Re-created whenever the saved voiceSpeed changes, so after a save the slider snaps to the
    // saved value. During a drag it holds the unsaved position, on the visible scale from
    // visibleSpeed.
    val speed = remember(settings.value.voiceSpeed) {
        mutableFloatStateOf(AndroidVoiceSettingsContract.visibleSpeed(settings.value.voiceSpeed).toFloat())
    }
    // Remembered without keys: the same client, recorder, preview player and handler stay in use
    // for as long as this content is composed, even if the profile changes.
    val voiceControl: AndroidVoiceControlServing = remember { AndroidVoiceControlClient(tokenProvider, deviceName) }
    val recorder = remember { AndroidVoiceCloneRecorder(context) }
    val previewPlayer = remember { AndroidSystemVoicePreviewPlayer(context) }
    val mainHandler = remember { Handler(Looper.getMainLooper()) }

    // Settings state changes only after the store write succeeds. The normalized copy is what gets
    // kept, cached per profile for WebRtcDualTrackTransport, and reported to
    // onVoiceSettingsChanged. On failure the old settings stay and only the status text changes.
    fun save(next: AndroidVoiceSettings) {
        if (voiceSettingsStore.save(accountId, profile.profileId, next)) {
            settings.value = next.normalized()
            WebRtcDualTrackTransport.cacheProfileVoiceSpeed(profile.profileId, settings.value.voiceSpeed)
            onVoiceSettingsChanged(settings.value)
        } else {
            status.value = "音色设置没能保存，请再试一次。"
        }
    }

    // Every command's answer lands here, on the main thread; a completed one is kept in the
    // settings as the server now has it.
    fun onEvent(command: AndroidVoiceControlCommand, event: AndroidVoiceControlEvent) {
        // For Completed, the system voice comes from the command when it was SetSystem and
        // otherwise stays as saved. The clone flag is true only if the server reports mode "clone"
        // and also hasClone. For example, a completed SetClone with mode "clone" and hasClone true
        // turns the clone flag on and keeps the system voice.
        when (event) {
            is AndroidVoiceControlEvent.Status -> status.value = event.message
            is AndroidVoiceControlEvent.State -> serviceState.value = event.value
            is AndroidVoiceControlEvent.Failure -> {
                busy.value = false
                status.value = event.message
            }
            is AndroidVoiceControlEvent.Completed -> {
                busy.value = false
                serviceState.value = event.value
                status.value = event.message
                val current = settings.value
                val systemVoiceId = (command as? AndroidVoiceControlCommand.SetSystem)?.voiceId ?: current.systemVoiceId
                val next = current.copy(
                    systemVoiceId = systemVoiceId,
                    cloneVoiceEnabled = event.value.mode == "clone" && event.value.hasClone,
                )
                // A Sync answer only refreshes serviceState and status and is never written to the
                // store. An unchanged result is not saved either, which avoids a write and a
                // change callback.
                if (command != AndroidVoiceControlCommand.Sync && next != current) save(next)
            }
        }
    }

    // The command is captured in the callback so onEvent knows which request an answer belongs to.
    // The answer is posted through mainHandler because Compose state is written from the main
    // thread.
    fun perform(command: AndroidVoiceControlCommand) {
        busy.value = true
        voiceControl.perform(command, profile.profileId) { event -> mainHandler.post { onEvent(command, event) } }
    }

    // Asks the server for the current state on first composition and again whenever profileId
    // changes.
    LaunchedEffect(profile.profileId) { perform(AndroidVoiceControlCommand.Sync) }
    // The player's listener keeps playingVoiceId current so each row can switch between its play
    // and stop icon. The player is disposed when it leaves composition.
    DisposableEffect(previewPlayer) {
        previewPlayer.setOnPlayingVoiceChanged { playingVoiceId.value = it }
        val result = AndroidVoicePreviewPlayerDisposable(previewPlayer)
        onDispose { result.dispose() }
    }
    // Hands the recorder, preview player and control client to AndroidVoiceCloneReleaseDisposable,
    // which is disposed once this content leaves composition.
    DisposableEffect(Unit) {
        val result = AndroidVoiceCloneReleaseDisposable(recorder, previewPlayer, voiceControl)
        onDispose { result.dispose() }
    }
    // Restarts whenever the recording flag flips and polls the recorder every 500 ms, so the
    // duration label can lag by up to half a second. The loop ends on the first check after
    // recording turns false.
    LaunchedEffect(recording.value) {
        while (recording.value) {
            recordedSeconds.value = recorder.recordedSeconds
            delay(500L)
        }
    }

    val current = settings.value
    val cloneActive = current.cloneVoiceEnabled
    val titles = AndroidVoiceSettingsContract.sectionTitles
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // The four sections index sectionTitles 0 to 3.
        SettingsSectionContainer(title = titles[0], icon = Icons.Filled.RecordVoiceOver, palette = palette) {
            Text(
                if (cloneActive) current.cloneVoiceName else AndroidSystemVoiceCatalog.name(current.systemVoiceId),
                color = palette.primary,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(if (cloneActive) "克隆音色" else "系统音色", color = palette.secondary, fontSize = 13.sp)
            status.value?.let { Text(it, color = palette.secondary, fontSize = 13.sp) }
        }

        SettingsSectionContainer(title = titles[1], icon = Icons.Filled.LibraryMusic, palette = palette) {
            // The rows come from visibleForGender, given the role's gender and the voice list
            // reported by the server. A row is marked only when no clone is active and its id
            // matches the normalized saved voice.
            AndroidSystemVoiceCatalog.visibleForGender(role.gender, serviceState.value.voices).forEach { option ->
                val selected = !cloneActive && option.id == AndroidSystemVoiceCatalog.normalizeVoiceId(current.systemVoiceId)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (selected) BrandOrange.copy(alpha = 0.12f) else palette.inset)
                        .clickable(enabled = !busy.value) {
                            // A tap never switches the voice directly. It only records a pending
                            // id, and the dialog below decides whether confirmation is needed.
                            pendingVoiceId.value = AndroidSystemVoiceSelectionContract.pendingVoiceId(option.id, current.systemVoiceId, cloneActive)
                        }
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(option.name, color = palette.primary, fontSize = 15.sp, modifier = Modifier.weight(1f))
                    if (selected) Icon(Icons.Filled.Check, contentDescription = "当前音色", tint = BrandOrange)
                    // The preview icon has its own click handler, which the busy flag does not
                    // disable.
                    val playing = playingVoiceId.value == option.id
                    Icon(
                        if (playing) Icons.Filled.Stop else Icons.Filled.PlayArrow,
                        contentDescription = if (playing) "停止试听" else "试听",
                        tint = palette.secondary,
                        modifier = Modifier.padding(start = 10.dp).size(22.dp).clickable {
                            // Tapping the playing row's icon stops playback. play returns false
                            // when a voice has no preview audio, and the status line then says so.
                            if (playing) previewPlayer.release()
                            else if (!previewPlayer.play(option.id)) status.value = "「${option.name}」暂时没有试听音频。"
                        },
                    )
                }
            }
        }

        SettingsSectionContainer(title = titles[2], icon = Icons.Filled.Mic, palette = palette) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("使用克隆音色", color = palette.primary, fontSize = 15.sp, modifier = Modifier.weight(1f))
                // Enabled only when the server holds a clone and nothing is in flight. Turning the
                // switch off sends SetSystem with the saved system voice. The switch follows the
                // saved flag, so it moves only after the command completes.
                Switch(
                    checked = cloneActive,
                    colors = SwitchDefaults.colors(checkedTrackColor = BrandOrange),
                    enabled = !busy.value && serviceState.value.hasClone,
                    onCheckedChange = { on ->
                        perform(if (on) AndroidVoiceControlCommand.SetClone else AndroidVoiceControlCommand.SetSystem(current.systemVoiceId))
                    },
                )
            }
            Text(
                "按下录音，用平常说话的语气把下面这段读完（至少 ${AndroidVoiceSettingsContract.MINIMUM_CLONE_SECONDS} 秒）：",
                color = palette.secondary,
                fontSize = 13.sp,
            )
            Text(AndroidVoiceSettingsContract.CLONE_PROMPT, color = palette.primary, fontSize = 14.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                VoiceSettingsButton(
                    if (recording.value) "完成录音 ${AndroidVoiceSettingsContract.formatDuration(recordedSeconds.value)}" else "开始录音",
                    enabled = !busy.value,
                ) {
                    // A started take resets the counter to 0 and starts the polling effect above.
                    // A Failure only shows its message, and any other result is ignored.
                    if (!recording.value) {
                        when (val started = recorder.start()) {
                            AndroidVoiceRecorderResult.Started -> {
                                recordedSeconds.value = 0
                                recording.value = true
                                status.value = "正在录音…"
                            }
                            is AndroidVoiceRecorderResult.Failure -> status.value = started.message
                            else -> Unit
                        }
                    } else {
                        // The flag is cleared before stop so the polling loop ends. A captured
                        // take goes straight to Upload with CLONE_PROMPT only when the server has
                        // no clone yet; otherwise it waits in pendingClone.
                        recording.value = false
                        when (val result = recorder.stop()) {
                            is AndroidVoiceRecorderResult.Captured -> {
                                // A clone already on the server is replaced only once confirmed.
                                if (serviceState.value.hasClone) pendingClone.value = result.audio
                                else perform(AndroidVoiceControlCommand.Upload(result.audio, AndroidVoiceSettingsContract.CLONE_PROMPT))
                            }
                            is AndroidVoiceRecorderResult.TooShort ->
                                status.value = "只录了 ${result.durationSeconds} 秒，至少需要 ${AndroidVoiceSettingsContract.MINIMUM_CLONE_SECONDS} 秒。"
                            is AndroidVoiceRecorderResult.Failure -> status.value = result.message
                            // stop in AndroidVoiceCloneRecorder never returns Started; this branch
                            // completes the when.
                            AndroidVoiceRecorderResult.Started -> Unit
                        }
                    }
                }
                // Hidden while recording, so a take in progress and a delete cannot overlap.
                if (serviceState.value.hasClone && !recording.value) {
                    VoiceSettingsButton("删除克隆音色", enabled = !busy.value, color = settingsRed) {
                        perform(AndroidVoiceControlCommand.Reset)
                    }
                }
            }
        }

        SettingsSectionContainer(title = titles[3], icon = Icons.Filled.Tune, palette = palette) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.GraphicEq, contentDescription = null, tint = BrandOrange, modifier = Modifier.size(18.dp))
                // Shows two decimals, for example 1.25×.
                Text("语速 %.2f×".format(speed.floatValue), color = palette.primary, fontSize = 15.sp, modifier = Modifier.padding(start = 8.dp))
            }
            Slider(
                value = speed.floatValue,
                colors = SliderDefaults.colors(thumbColor = BrandOrange, activeTrackColor = BrandOrange),
                onValueChange = { speed.floatValue = it },
                valueRange = AndroidVoiceSettingsContract.MINIMUM_VISIBLE_SPEED.toFloat()..AndroidVoiceSettingsContract.MAXIMUM_VISIBLE_SPEED.toFloat(),
                onValueChangeFinished = {
                    val stepped = Math.round(speed.floatValue / AndroidVoiceSettingsContract.SPEED_STEP) * AndroidVoiceSettingsContract.SPEED_STEP
                    save(settings.value.copy(voiceSpeed = stepped))
                },
            )
        }
    }

    val pendingId = pendingVoiceId.value
    // shouldShowConfirmation decides from the pending id, the saved voice and the clone flag
    // whether to ask. The title's verb comes from replacementVerb with the same inputs.
    if (pendingId != null && AndroidSystemVoiceSelectionContract.shouldShowConfirmation(pendingId, current.systemVoiceId, cloneActive)) {
        AlertDialog(
            onDismissRequest = { pendingVoiceId.value = null },
            title = {
                Text(
                    "${AndroidSystemVoiceSelectionContract.replacementVerb(pendingId, current.systemVoiceId, cloneActive)}「${AndroidSystemVoiceCatalog.name(pendingId)}」？",
                    fontWeight = FontWeight.Bold,
                )
            },
            confirmButton = {
                Row(
                    modifier = Modifier.clip(RoundedCornerShape(18.dp)).background(BrandOrange).clickable {
                        // Clears the pending id and stops any preview before asking the server to
                        // switch to the chosen voice.
                        pendingVoiceId.value = null
                        previewPlayer.release()
                        perform(AndroidVoiceControlCommand.SetSystem(pendingId))
                    },
                ) { confirmButtonLabel() }
            },
            dismissButton = { TextButton(onClick = { pendingVoiceId.value = null }) { Text("取消") } },
        )
    }
    // Dismissing or cancelling drops the captured audio, so the person has to record again to
    // replace the clone.
    pendingClone.value?.let { audio ->
        AlertDialog(
            onDismissRequest = { pendingClone.value = null },
            title = replaceClonedVoiceTitle,
            text = { Text("新的录音会替换掉现在的克隆音色。") },
            confirmButton = {
                Row(
                    modifier = Modifier.clickable {
                        pendingClone.value = null
                        perform(AndroidVoiceControlCommand.Upload(audio, AndroidVoiceSettingsContract.CLONE_PROMPT))
                    },
                ) { continueReplaceButtonLabel() }
            },
            dismissButton = { TextButton(onClick = { pendingClone.value = null }) { Text("取消") } },
        )
    }
}

/**
 * A text label styled as a pill button. When disabled it draws the colour at 40% alpha, and its
 * click handler is turned off.
 */
@Composable
private fun VoiceSettingsButton(label: String, enabled: Boolean, color: Color = BrandOrange, onClick: () -> Unit) {
    Text(
        text = label,
        color = Color.White,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .clip(RoundedCornerShape(18.dp))
            .background(if (enabled) color else color.copy(alpha = 0.4f))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 9.dp),
    )
}
