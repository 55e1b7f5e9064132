/*
 * Builds the Compose screens for an account's physical Oki devices: a top bar over the experience
 * screen, plus three overlays opened by state flags. These are one device's management sheet, the
 * account-wide bindings list and the four-step pairing wizard. Each overlay is composed after the
 * main column, so it draws on top. The overlays share AndroidPhysicalDataStore for cached records,
 * the active token provider and the last revoke error. Blocking calls run on Dispatchers.IO, and
 * their results are written back into remembered state on the composition's coroutine scope. When
 * bindings change, a counter rebuilds the experience screen so it reloads from scratch.
 */
package cn.fenroren.okichat.android

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Every ManagerLabels member used below is a ready-made composable content slot. It is either
 * invoked directly inside a container or passed as a `content`, `title`, `label` or `placeholder`
 * argument.
 */
private typealias ManagerLabels = `ComposableSingletons$AndroidPhysicalOkiManagerKt`

/**
 * Home's physical Oki destination: the profile's onboarding and dashboard, the account's bound
 * devices ("查看 / 解绑"), a quick four-step pairing for another device, and the management sheet
 * of one device (wake word, Wi-Fi, location, unbinding). While it is shown, the device calls use
 * [tokenProvider], the app's device token.
 */
@Composable
fun AndroidPhysicalOkiManager(
    accountId: String,
    profile: AndroidChatProfile,
    tokenProvider: DeviceTokenProvider,
    onDismiss: () -> Unit,
    onBindingsChanged: () -> Unit = {},
    onEnsureProfileSnapshotSynced: (suspend () -> Boolean)? = null,
) {
    // Keyed on tokenProvider, so the store's active provider is replaced whenever a new provider
    // arrives. The lambda's last expression must be the effect's dispose result, so
    // ReleaseHotspotOnDispose(tokenProvider) supplies what runs when the provider changes or the
    // screen leaves composition.
    DisposableEffect(tokenProvider) {
        AndroidPhysicalDataStore.activeTokenProvider = tokenProvider
        ReleaseHotspotOnDispose(tokenProvider)
    }
    // Takes the first non-empty trimmed value among roleId, role_id and okiId, in that order, or
    // "" if all are blank. For example, {"role_id":" r7 ","okiId":"x"} gives "r7". The value is
    // recomputed only when profileId changes, not when personaContext alone changes.
    val currentRoleId = remember(profile.profileId) {
        listOf("roleId", "role_id", "okiId").map { profile.personaContext.optString(it).trim() }.firstOrNull(String::isNotEmpty).orEmpty()
    }
    // Non-null while the management sheet is open for that record; setting it back to null closes
    // the sheet.
    val managedDevice = remember { mutableStateOf<AndroidPhysicalBoundRecord?>(null) }
    val showBindings = remember { mutableStateOf(false) }
    val showWizard = remember { mutableStateOf(false) }
    // Used as the key around the experience screen: each increment discards that screen's
    // remembered state and composes it anew.
    val experienceKey = remember { mutableIntStateOf(0) }
    // Used for changes made in this file's overlays: it rebuilds the experience screen, then
    // notifies the caller. The experience screen itself receives the plain onBindingsChanged, so
    // its own changes do not rebuild it.
    val changed = {
        experienceKey.intValue += 1
        onBindingsChanged()
    }

    // Only the page background and title colour follow this flag; the overlays below use fixed
    // light colours.
    val dark = LocalAndroidAccountIsDark.current
    Column(modifier = Modifier.fillMaxSize().background(if (dark) Color(0xFF171513) else Color(0xFFFAF7F3))) {
        Row(
            modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The left circle closes the whole destination, and the right orange pill opens the
            // account-wide bindings dialog.
            Surface(shape = CircleShape, color = Color(0xFF3A3632), modifier = Modifier.size(32.dp).clickable(onClick = onDismiss)) {
                ManagerLabels.`lambda$_1822653570`()
            }
            Text("实体小奥", color = if (dark) Color(0xFFF8F5F2) else Color(0xFF1D1A17), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Surface(shape = RoundedCornerShape(16.dp), color = BrandOrange, modifier = Modifier.clickable { showBindings.value = true }) {
                ManagerLabels.`lambda$1124187953`()
            }
        }
        // weight(1f) gives the experience screen all height left under the top bar.
        Box(modifier = Modifier.weight(1f)) {
            // When experienceKey changes, everything inside this key block is treated as new, so
            // remembered state and effects inside the experience screen restart.
            androidx.compose.runtime.key(experienceKey.intValue) {
                // A device chosen inside the experience screen is handed back through
                // onOpenDeviceManager and opens the management sheet below.
                AndroidPhysicalExperienceScreen(
                    accountId = accountId,
                    profile = profile,
                    currentRoleId = currentRoleId,
                    targetVoiceGender = profile.personaContext.optString("gender"),
                    onEnsureProfileSnapshotSynced = onEnsureProfileSnapshotSynced,
                    onBindingsChanged = onBindingsChanged,
                    onOpenDeviceManager = { managedDevice.value = it },
                    onDismiss = onDismiss,
                )
            }
        }
    }

    // After a successful unbind, the sheet is closed first and then changed() rebuilds the
    // experience screen so it drops the removed device.
    managedDevice.value?.let { record ->
        DeviceManagementSheet(record, onClose = { managedDevice.value = null }, onUnbound = {
            managedDevice.value = null
            changed()
        })
    }
    // Adding a device closes this dialog before opening the wizard, so the two are never shown
    // together.
    if (showBindings.value) {
        AccountBindingsDialog(
            onAddDevice = {
                showBindings.value = false
                showWizard.value = true
            },
            onBindingsChanged = changed,
            onDismiss = { showBindings.value = false },
        )
    }
    // onDone is also wired to the wizard's dismiss, back and close actions, so every exit,
    // finished or not, counts as a change and rebuilds the experience screen.
    if (showWizard.value) {
        PairingWizardDialog(profile, currentRoleId, onEnsureProfileSnapshotSynced, onDone = {
            showWizard.value = false
            changed()
        })
    }
}

/**
 * Every device bound to the account, whichever profile it serves; each can be removed here.
 */
@Composable
private fun AccountBindingsDialog(onAddDevice: () -> Unit, onBindingsChanged: () -> Unit, onDismiss: () -> Unit) {
    // The revoke coroutines launched below run on this scope, so they are cancelled if the dialog
    // leaves composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Seeded synchronously from the local store so rows appear at once. The LaunchedEffect below
    // then replaces them with the account's fresh list.
    val records = remember { mutableStateOf(AndroidPhysicalDataStore.boundRecords(context)) }
    val pendingRevoke = remember { mutableStateOf<AndroidPhysicalBoundRecord?>(null) }
    // Passed into revokeAccountBinding, which can set it. While true, the confirm title asks for a
    // forced unbind and the next confirm takes the forced branch.
    val pendingOfflineForce = remember { mutableStateOf(false) }
    // Owned here and shared with UnbindConfirmDialog's checkbox, so the value the user ticked is
    // read when the revoke call is made.
    val clearWifiOnRevoke = remember { mutableStateOf(false) }
    val isRevoking = remember { mutableStateOf(false) }
    val revokeError = remember { mutableStateOf<String?>(null) }
    // Runs once each time the dialog enters composition and keeps only active bindings. For
    // example, three loaded records with one inactive leave two rows.
    LaunchedEffect(Unit) {
        records.value = withContext(Dispatchers.IO) { loadAccountBindings(context) }.filter { it.isActive }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("已绑定的实体") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The empty-state text appears above the list and the "add device" button, which
                // stay usable.
                if (records.value.isEmpty()) Text("这个账号还没有绑定实体。")
                records.value.forEach { record ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(record.title, fontWeight = FontWeight.SemiBold)
                            // Falls back to boundProfileId when the profile display name is blank,
                            // followed by the binding status text.
                            Text("${record.profileDisplayName.ifBlank { record.boundProfileId }} · ${record.bindingStatusText}", fontSize = 12.sp, color = Color(0xFF77726C))
                        }
                        /**
                         * Tapping only selects the target; nothing is revoked until the confirm
                         * dialog's confirm action.
                         */
                        TextButton(onClick = { pendingRevoke.value = record }, content = ManagerLabels.`lambda$_1208722350`)
                    }
                }
                revokeError.value?.let { Text(it, color = Color(0xFFD93025), fontSize = 13.sp) }
                TextButton(onClick = onAddDevice) { Text("添加实体", color = BrandOrange) }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss, content = ManagerLabels.`lambda$_379233964`) },
    )
    // The confirm dialog stays up as long as a target is pending, including while the backend asks
    // for a forced unbind.
    pendingRevoke.value?.let { target ->
        UnbindConfirmDialog(
            title = if (pendingOfflineForce.value) "实体离线，强制解绑？" else "解除「${target.title}」的绑定？",
            clearWifiText = "同时让实体忘记 Wi-Fi",
            clearWifi = clearWifiOnRevoke,
            busy = isRevoking.value,
            onConfirm = {
                isRevoking.value = true
                revokeError.value = null
                scope.launch {
                    // The forced branch calls revokeBinding itself with true as its third
                    // argument. The normal branch delegates all state handling to
                    // revokeAccountBinding.
                    if (pendingOfflineForce.value) {
                        // The user accepted the forced unbind the backend asked for.
                        val ok = withContext(Dispatchers.IO) { revokeBinding(context, target, true, clearWifiOnRevoke.value) }
                        // Cleared before checking the result so the confirm area becomes clickable
                        // again on either outcome.
                        isRevoking.value = false
                        if (ok) {
                            pendingRevoke.value = null
                            pendingOfflineForce.value = false
                            // On success the list is reloaded from the store's boundDevices, and
                            // this branch applies no isActive filter.
                            records.value = AndroidPhysicalDataStore.boundDevices(context)
                            onBindingsChanged()
                        } else {
                            // The store's last revoke message takes priority, and the fixed
                            // network text is used only when it is null.
                            revokeError.value = AndroidPhysicalDataStore.lastRevokeErrorMessage ?: "云端解绑未确认，请检查网络后重试。"
                        }
                    } else {
                        // Receives the dialog's states so it can clear the busy flag, set errors,
                        // switch to forced mode, update records and call onDismiss itself. Its
                        // false argument marks a non-forced attempt.
                        revokeAccountBinding(
                            context, clearWifiOnRevoke.value, isRevoking, revokeError, pendingRevoke, pendingOfflineForce,
                            clearWifiOnRevoke, target, false, records, onBindingsChanged, onDismiss,
                        )
                        // Runs after revokeAccountBinding returns and again drops inactive records
                        // from whatever list it left.
                        records.value = records.value.filter { it.isActive }
                    }
                }
            },
            onDismiss = {
                pendingRevoke.value = null
                pendingOfflineForce.value = false
            },
        )
    }
}

/** Confirms an unbinding, optionally making the device forget its Wi-Fi. */
@Composable
private fun UnbindConfirmDialog(
    title: String,
    clearWifiText: String,
    clearWifi: MutableState<Boolean>,
    busy: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The checkbox writes straight into the caller's MutableState, so the caller sees the choice
    // at confirm time without a separate callback.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = clearWifi.value, onCheckedChange = { clearWifi.value = it })
                Text(clearWifiText, fontSize = 13.sp)
            }
        },
        confirmButton = {
            Box(modifier = Modifier.size(width = 96.dp, height = 40.dp).clickable(enabled = !busy, onClick = onConfirm), content = { ManagerLabels.`lambda$1403165408`() })
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ManagerLabels.`lambda$1370682420`) },
    )
}

/**
 * One bound device: its badges, wake word, the Wi-Fi networks it keeps (and a spare one to add
 * through its hotspot), its location name, and unbinding it.
 */
@Composable
private fun DeviceManagementSheet(record: AndroidPhysicalBoundRecord, onClose: () -> Unit, onUnbound: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Local working copy of the record. The wake-word save, the Wi-Fi save and the location editor
    // each replace it, so the sheet shows edits without reopening.
    val currentRecord = remember { mutableStateOf(record) }
    // Editor text, seeded once from the record; later refreshes of currentRecord do not overwrite
    // what the user typed.
    val wakeWord = remember { mutableStateOf(record.wakeWord) }
    val wakeWordSaving = remember { mutableStateOf(false) }
    val showBackupWifi = remember { mutableStateOf(false) }
    val showLocation = remember { mutableStateOf(false) }
    val showUnbindConfirm = remember { mutableStateOf(false) }
    // Set by runDeviceUnbind when a forced unbind is needed. It alone keeps the confirm dialog
    // open, with the forced title.
    val pendingOfflineForceUnbind = remember { mutableStateOf(false) }
    val clearWifiOnUnbind = remember { mutableStateOf(false) }
    val isRevoking = remember { mutableStateOf(false) }
    val revokeError = remember { mutableStateOf<String?>(null) }

    // usePlatformDefaultWidth = false lets the Surface fill the whole screen instead of the
    // platform's narrow dialog width.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFFFAF7F3)) {
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                    Text(currentRecord.value.title, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    TextButton(onClick = onClose, content = ManagerLabels.`lambda$_379233964`)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The first badge is always shown; the second appears only while the record
                    // reports the device online.
                    Surface(shape = RoundedCornerShape(12.dp), color = Color(0x1F34C759)) { ManagerLabels.`lambda$_157472419`() }
                    if (currentRecord.value.isOnline) {
                        Surface(shape = RoundedCornerShape(12.dp), color = Color(0x1F34C759)) { ManagerLabels.`lambda$1905376391`() }
                    }
                }
                // Firmware and memory status come from the working copy, so a refreshed record
                // updates them.
                Text("固件 ${currentRecord.value.firmwareVersion} · ${currentRecord.value.memoryStatusText}", fontSize = 13.sp, color = Color(0xFF77726C))

                OutlinedTextField(value = wakeWord.value, onValueChange = { wakeWord.value = it }, label = { Text("唤醒词") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Text(currentRecord.value.wakeStatusText, fontSize = 12.sp, color = Color(0xFF77726C))
                // Sets the saving flag, then calls savePhysicalWakeEditor with a refresh callback,
                // the current record, the trimmed wake word paired with the unchanged sensitivity,
                // and the saving state for the callee to clear. For example, "  小奥 " is sent as
                // "小奥".
                Button(onClick = {
                    wakeWordSaving.value = true
                    scope.launch {
                        savePhysicalWakeEditor(context, {
                            // The refresh looks the binding up again in the store by the original
                            // record's bindingId and leaves the working copy unchanged if it is no
                            // longer there.
                            AndroidPhysicalDataStore.boundRecords(context).firstOrNull { it.bindingId == record.bindingId }?.let { currentRecord.value = it }
                        }, currentRecord.value, wakeWord.value.trim() to currentRecord.value.wakeSensitivity, wakeWordSaving)
                    }
                }, enabled = !wakeWordSaving.value && wakeWord.value.isNotBlank(), colors = ButtonDefaults.buttonColors(containerColor = BrandOrange), content = ManagerLabels.`lambda$1844810210`)

                Text("实体保存的 Wi-Fi", fontWeight = FontWeight.SemiBold)
                // Each saved SSID is listed, and the one equal to currentWifiSsid is suffixed with
                // "（当前）".
                currentRecord.value.savedWifiSsids.forEach { ssid ->
                    Text(if (ssid == currentRecord.value.currentWifiSsid) "$ssid（当前）" else ssid, fontSize = 14.sp)
                }
                // Opens BackupWifiDialog, which submits through the device's hotspot rather than
                // through the cloud.
                Surface(shape = RoundedCornerShape(14.dp), border = BorderStroke(1.dp, BrandOrange), color = Color.Transparent,
                    modifier = Modifier.fillMaxWidth().height(44.dp).clickable { showBackupWifi.value = true }) {
                    ManagerLabels.`lambda$248814335`()
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                    // A blank location shows "未设置" instead of an empty value.
                    Text("位置：${currentRecord.value.locationName.ifBlank { "未设置" }}", fontSize = 14.sp)
                    TextButton(onClick = { showLocation.value = true }) { Text("设置", color = BrandOrange) }
                }

                // Shows the last unbind failure above the unbind button until a later attempt
                // replaces it.
                revokeError.value?.let { Text(it, color = Color(0xFFD93025), fontSize = 13.sp) }
                Button(
                    onClick = { showUnbindConfirm.value = true },
                    enabled = !isRevoking.value,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD93025)),
                    modifier = Modifier.fillMaxWidth(),
                    content = ManagerLabels.`lambda$1837002092`,
                )
            }
        }
    }

    // Either flag keeps the dialog up. After runDeviceUnbind hides the normal confirm and requests
    // a forced unbind, the dialog remains with the forced title.
    if (showUnbindConfirm.value || pendingOfflineForceUnbind.value) {
        UnbindConfirmDialog(
            title = if (pendingOfflineForceUnbind.value) "实体离线，强制解绑？" else "解除与当前实体的绑定？",
            clearWifiText = "同时让实体忘记当前 Wi-Fi",
            clearWifi = clearWifiOnUnbind,
            busy = isRevoking.value,
            onConfirm = {
                isRevoking.value = true
                scope.launch {
                    // In the forced branch performDeviceRevoke runs on IO with true as its third
                    // argument. Success calls onUnbound, so the parent closes the sheet and
                    // rebuilds the experience screen.
                    if (pendingOfflineForceUnbind.value) {
                        val ok = withContext(Dispatchers.IO) { performDeviceRevoke(context, currentRecord, true, clearWifiOnUnbind.value) }
                        isRevoking.value = false
                        // The forced request is cleared on either outcome, so a failed forced
                        // unbind needs the user to press unbind again.
                        pendingOfflineForceUnbind.value = false
                        // On failure the store's last revoke message is shown, or the fixed
                        // network text when it is null.
                        if (ok) onUnbound() else revokeError.value = AndroidPhysicalDataStore.lastRevokeErrorMessage ?: "云端解绑未确认，请检查网络后重试。"
                    } else {
                        // Delegates the normal unbind to runDeviceUnbind. It gets setters so it
                        // can clear busy, switch to forced mode, hide the confirm, reset the
                        // checkbox, report an error or call onUnbound.
                        runDeviceUnbind(
                            context, false, clearWifiOnUnbind.value, currentRecord.value,
                            isRevoking = { isRevoking.value = it },
                            pendingOfflineForceUnbind = { pendingOfflineForceUnbind.value = it },
                            showUnbindConfirmDialog = { showUnbindConfirm.value = it },
                            setClearWifiOnUnbind = { clearWifiOnUnbind.value = it },
                            revokeError = { revokeError.value = it },
                            onUnbind = onUnbound,
                        )
                    }
                }
            },
            onDismiss = {
                showUnbindConfirm.value = false
                pendingOfflineForceUnbind.value = false
            },
        )
    }
    // On a saved network, the working copy takes the device's reported SSID list and is persisted
    // locally with updateDevice. The dialog closes itself through onDismiss.
    if (showBackupWifi.value) {
        BackupWifiDialog(context, onSaved = { saved ->
            currentRecord.value = currentRecord.value.copy(savedWifiSsids = saved)
            AndroidPhysicalDataStore.updateDevice(context, currentRecord.value)
        }, onDismiss = { showBackupWifi.value = false })
    }
    if (showLocation.value) {
        // Remembered inside the if, so it is dropped when the editor closes and each opening
        // starts from the current location name.
        val name = remember { mutableStateOf(currentRecord.value.locationName) }
        // Saving trims the text, replaces the working copy, persists it with updateDevice and
        // closes the editor. An empty name is accepted and later shows "未设置".
        AlertDialog(
            onDismissRequest = { showLocation.value = false },
            title = ManagerLabels.`lambda$1009236976`,
            text = { OutlinedTextField(value = name.value, onValueChange = { name.value = it }, placeholder = ManagerLabels.`lambda$_1431989825`, singleLine = true) },
            confirmButton = {
                Button(onClick = {
                    currentRecord.value = currentRecord.value.copy(locationName = name.value.trim())
                    AndroidPhysicalDataStore.updateDevice(context, currentRecord.value)
                    showLocation.value = false
                }, colors = ButtonDefaults.buttonColors(containerColor = BrandOrange), content = ManagerLabels.`lambda$54030468`)
            },
            dismissButton = { TextButton(onClick = { showLocation.value = false }, content = ManagerLabels.`lambda$_1498744683`) },
        )
    }
}

/**
 * Adds a spare Wi-Fi (such as the phone's own hotspot) to the device through its SoftAP portal, so
 * the phone must be on the device's hotspot.
 */
@Composable
private fun BackupWifiDialog(context: Context, onSaved: (List<String>) -> Unit, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val wifiName = remember { mutableStateOf<String?>(null) }
    val password = remember { mutableStateOf("") }
    val nearby = remember { mutableStateOf<List<AndroidPhysicalSoftApNetwork>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Scans once, on IO, each time the dialog opens; no refresh button is offered here.
    LaunchedEffect(Unit) { nearby.value = withContext(Dispatchers.IO) { scanRawNetworks(context) } }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ManagerLabels.`lambda$_189644567`,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Fills the name field with the fixed text "iPhone" without scanning.
                TextButton(onClick = { wifiName.value = "iPhone" }, content = ManagerLabels.`lambda$749366645`)
                // Only the first four scanned networks are listed, and the selected one is drawn
                // in orange.
                nearby.value.take(4).forEach { network ->
                    Text(network.ssid, color = if (network.ssid == wifiName.value) BrandOrange else Color(0xFF1D1A17),
                        modifier = Modifier.fillMaxWidth().clickable { wifiName.value = network.ssid }.padding(vertical = 4.dp))
                }
                // A null name shows as empty; typing makes it non-null, which the confirm button
                // needs.
                OutlinedTextField(value = wifiName.value.orEmpty(), onValueChange = { wifiName.value = it }, label = ManagerLabels.`lambda$1663980984`, singleLine = true)
                OutlinedTextField(value = password.value, onValueChange = { password.value = it }, label = ManagerLabels.`lambda$_1350565187`, singleLine = true)
                error.value?.let { Text(it, color = Color(0xFFD93025), fontSize = 13.sp) }
            }
        },
        confirmButton = {
            Button(onClick = {
                busy.value = true
                error.value = null
                scope.launch {
                    // submitCredentials receives the name as a state and the password as text; an
                    // empty password is passed as is.
                    val outcome = withContext(Dispatchers.IO) { submitCredentials(context, password.value, wifiName) }
                    busy.value = false
                    // Accepted reads back the device's saved networks and closes the dialog.
                    // Rejected keeps the dialog open with the outcome's message.
                    when (outcome) {
                        is AndroidSoftApSubmitOutcome.Accepted -> {
                            val saved = withContext(Dispatchers.IO) { AndroidPhysicalSoftApClient.savedNetworksSync(context) }
                            // A null list leaves the record unchanged, but the dialog still closes
                            // because the credentials were accepted.
                            if (saved != null) onSaved(saved)
                            onDismiss()
                        }
                        is AndroidSoftApSubmitOutcome.Rejected -> error.value = outcome.userMessage
                    }
                }
            }, enabled = !busy.value && !wifiName.value.isNullOrBlank(), colors = ButtonDefaults.buttonColors(containerColor = BrandOrange),
                content = ManagerLabels.`lambda$_1321547395`)
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ManagerLabels.`lambda$_1503989106`) },
    )
}

/**
 * The quick four-step pairing: 1 the device's QR code, 2 Wi-Fi through its hotspot, 3 pairing,
 * 4 done.
 */
@Composable
private fun PairingWizardDialog(
    profile: AndroidChatProfile,
    currentRoleId: String,
    onEnsureProfileSnapshotSynced: (suspend () -> Boolean)?,
    onDone: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Steps run 1 to 4. Any value other than 1–3 is handled by the final branch, the "done" page.
    val step = remember { mutableStateOf(1) }
    val stepError = remember { mutableStateOf<String?>(null) }
    val qrInput = remember { mutableStateOf("") }
    val resolvedDevice = remember { mutableStateOf<AndroidPhysicalDevice?>(null) }
    // Holds a resolved device whose appearance role differs from the profile's. While set, a
    // warning dialog decides whether to continue to step 2.
    val pendingMismatch = remember { mutableStateOf<AndroidPhysicalDevice?>(null) }
    val wifiSsid = remember { mutableStateOf("") }
    val wifiPassword = remember { mutableStateOf("") }
    val openWifiNetwork = remember { mutableStateOf(false) }
    // True when step 3 must first send Wi-Fi credentials through the hotspot. False when the
    // device was found already online and step 3 only pairs.
    val submitSoftApInStep3 = remember { mutableStateOf(false) }
    val scannedWifiList = remember { mutableStateOf<List<String>>(emptyList()) }
    val hotspotReachable = remember { mutableStateOf(false) }
    // Passed to runPairingAttempt for it to fill; nothing else in this dialog reads it.
    val pairingIntentResult = remember { mutableStateOf<AndroidPhysicalPairingIntentResult?>(null) }
    // Key of the step-3 effect: each increment restarts the pairing attempt without leaving step
    // 3.
    val attempt = remember { mutableIntStateOf(0) }
    val showScanner = remember { mutableStateOf(false) }

    // Trims the code into the field, clears errors and resolves the device on IO. On success the
    // device is stored and the wizard moves to step 2, unless both role ids are non-blank and
    // differ ignoring case. For example, "oki-a" vs "Oki-A" continues, while "oki-a" vs "oki-b"
    // opens the mismatch dialog. A failure shows the exception's message.
    fun resolve(code: String) {
        qrInput.value = code.trim()
        stepError.value = null
        scope.launch {
            withContext(Dispatchers.IO) { resolveQrDevice(context, qrInput.value) }
                .onSuccess { device ->
                    resolvedDevice.value = device
                    if (device.appearanceRoleId.isNotBlank() && currentRoleId.isNotBlank() && !device.appearanceRoleId.equals(currentRoleId, true)) {
                        pendingMismatch.value = device
                    } else {
                        step.value = 2
                    }
                }
                .onFailure { stepError.value = it.message }
        }
    }

    // Dismissing the wizard goes through onDone, as the back and close buttons do.
    Dialog(onDismissRequest = onDone, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFFFAF7F3)) {
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                    TextButton(onClick = onDone, content = ManagerLabels.`lambda$1158468110`)
                    Text("添加实体 · 第 ${step.value}/4 步", fontWeight = FontWeight.SemiBold)
                    IconButton(onClick = onDone, content = ManagerLabels.`lambda$1359527053`)
                }
                when (step.value) {
                    1 -> {
                        OutlinedTextField(value = qrInput.value, onValueChange = { qrInput.value = it }, label = ManagerLabels.`lambda$263996705`,
                            placeholder = ManagerLabels.`lambda$_1389940800`, singleLine = true, modifier = Modifier.fillMaxWidth())
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            Button(onClick = { showScanner.value = true }, colors = ButtonDefaults.buttonColors(containerColor = BrandOrange), content = ManagerLabels.`lambda$517988955`)
                            // Resolves the typed code and is disabled while the field is blank;
                            // the scanner button resolves scanned codes the same way.
                            TextButton(onClick = { resolve(qrInput.value) }, enabled = qrInput.value.isNotBlank()) { Text("识别", color = BrandOrange) }
                        }
                    }
                    2 -> {
                        // Because this branch leaves composition when the step changes, the effect
                        // runs again on every entry to step 2. It checks the hotspot first, then
                        // loads the scan with the resolved device's expected hotspot SSID.
                        LaunchedEffect(Unit) {
                            hotspotReachable.value = withContext(Dispatchers.IO) { isSoftApReachable(context) }
                            loadWizardScan(
                                stepError = { stepError.value = it },
                                wifiSsid = { wifiSsid.value },
                                setWifiSsid = { wifiSsid.value = it },
                                expectedHotspotSsid = resolvedDevice.value?.provisioningSsid,
                                setScannedWifiList = { scannedWifiList.value = it },
                                context = context,
                            )
                        }
                        // Falls back to the generic label when the device reported no provisioning
                        // SSID.
                        Text(if (hotspotReachable.value) "已连上实体热点" else "请先连接实体热点「${resolvedDevice.value?.provisioningSsid ?: "实体热点"}」", color = Color(0xFFA09890), fontSize = 13.sp)
                        TextButton(onClick = { scope.launch { scanWifiOnPairing(context, scannedWifiList, wifiSsid) } }, content = ManagerLabels.`lambda$_893087635`)
                        // Scanned networks are listed in full here, and tapping one fills the SSID
                        // field.
                        scannedWifiList.value.forEach { ssid ->
                            Text(ssid, color = if (ssid == wifiSsid.value) BrandOrange else Color(0xFF1D1A17),
                                modifier = Modifier.fillMaxWidth().clickable { wifiSsid.value = ssid }.padding(vertical = 4.dp))
                        }
                        OutlinedTextField(value = wifiSsid.value, onValueChange = { wifiSsid.value = it }, label = ManagerLabels.`lambda$1719260682`, singleLine = true, modifier = Modifier.fillMaxWidth())
                        OutlinedTextField(value = wifiPassword.value, onValueChange = { wifiPassword.value = it }, label = ManagerLabels.`lambda$338857565`, singleLine = true, modifier = Modifier.fillMaxWidth())
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(checked = openWifiNetwork.value, onCheckedChange = { openWifiNetwork.value = it })
                            Text("开放网络（无密码）", fontSize = 13.sp)
                        }
                        // Needs only a non-blank SSID; the password and open-network flag are
                        // checked by runPairingAttempt, not here. It marks step 3 to submit the
                        // credentials through the hotspot.
                        Button(onClick = {
                            stepError.value = null
                            submitSoftApInStep3.value = true
                            step.value = 3
                        }, enabled = wifiSsid.value.isNotBlank(), colors = ButtonDefaults.buttonColors(containerColor = BrandOrange), content = ManagerLabels.`lambda$135287648`)
                        // Skips Wi-Fi setup when probeOnline finds the device already online.
                        // Otherwise the wizard stays on step 2 with an error.
                        TextButton(onClick = {
                            scope.launch {
                                val online = withContext(Dispatchers.IO) { probeOnline(context, qrInput, resolvedDevice) }
                                if (online) {
                                    stepError.value = null
                                    submitSoftApInStep3.value = false
                                    step.value = 3
                                } else {
                                    stepError.value = "实体还没有联网，请先为它配置 Wi-Fi。"
                                }
                            }
                        }, content = ManagerLabels.`lambda$287356068`)
                        // Uses scanWifi, a different helper from the scan button above; both write
                        // into the same list and SSID states.
                        TextButton(onClick = { scope.launch { scanWifi(context, scannedWifiList, wifiSsid) } }) { Text("重新扫描", color = Color(0xFFA09890)) }
                    }
                    3 -> {
                        // Runs on entering step 3 and again on each retry. runPairingAttempt
                        // receives the step and error states, so it moves the wizard on or reports
                        // failure itself. The extra JSON carries the profile's display name.
                        LaunchedEffect(attempt.intValue) {
                            runPairingAttempt(
                                onEnsureProfileSnapshotSynced, currentRoleId, profile.displayName, profile.profileId, true, context, step, stepError,
                                resolvedDevice, JSONObject().put("displayName", profile.displayName), submitSoftApInStep3, wifiSsid, openWifiNetwork,
                                wifiPassword, qrInput, pairingIntentResult,
                            )
                        }
                        // With no error a spinner waits for confirmation on the device. With an
                        // error three ways out appear: back to step 1, back to step 2, or retry in
                        // place.
                        if (stepError.value == null) {
                            Text("正在配对，请留意实体屏幕上的确认…")
                            CircularProgressIndicator(color = BrandOrange)
                        } else {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Going back keeps the typed code, the resolved device and the
                                // Wi-Fi fields, so they can be reused.
                                TextButton(onClick = {
                                    stepError.value = null
                                    step.value = 1
                                }, content = ManagerLabels.`lambda$619155152`)
                                TextButton(onClick = {
                                    stepError.value = null
                                    step.value = 2
                                }, content = ManagerLabels.`lambda$_1302970567`)
                                Button(onClick = {
                                    stepError.value = null
                                    attempt.intValue += 1
                                }, colors = ButtonDefaults.buttonColors(containerColor = BrandOrange), content = ManagerLabels.`lambda$_81844483`)
                            }
                        }
                    }
                    else -> {
                        // Reloads bindings once on IO when the final page appears; the result is
                        // not used by this page.
                        LaunchedEffect(Unit) { withContext(Dispatchers.IO) { loadBindings(context) } }
                        // Uses the model's display name, or the raw model when that is null.
                        Text("「${resolvedDevice.value?.modelDisplayName ?: resolvedDevice.value?.model}」已绑定到 ${profile.displayName}", fontSize = 17.sp)
                        Button(onClick = onDone, colors = ButtonDefaults.buttonColors(containerColor = BrandOrange), content = ManagerLabels.`lambda$1941719326`)
                    }
                }
                // The error line appears under every step, including under step 3's retry buttons.
                stepError.value?.let { Text(it, color = Color(0xFFD93025), fontSize = 14.sp) }
            }
        }
    }
    // The scanner closes before the scanned code is resolved, so the result is shown in the
    // wizard.
    if (showScanner.value) {
        AndroidPhysicalQrScannerDialog(onCancel = { showScanner.value = false }, onScan = { code ->
            showScanner.value = false
            resolve(code)
        })
    }
    // Continue keeps the device and goes to step 2. Cancel drops the resolved device and leaves
    // the wizard on step 1.
    pendingMismatch.value?.let {
        AlertDialog(
            onDismissRequest = { pendingMismatch.value = null },
            title = ManagerLabels.`lambda$_264102269`,
            text = { Text("这台实体的外观与 ${profile.displayName} 的外观设定不一致，仍可继续绑定。") },
            confirmButton = {
                TextButton(onClick = {
                    pendingMismatch.value = null
                    step.value = 2
                }, content = ManagerLabels.`lambda$44363434`)
            },
            dismissButton = {
                TextButton(onClick = {
                    pendingMismatch.value = null
                    resolvedDevice.value = null
                }, content = ManagerLabels.`lambda$1013637096`)
            },
        )
    }
}
