/*
 * Runs the binding of one chat profile to a physical device as a step wizard, then shows a
 * dashboard of that profile's bindings. The screen composable owns every piece of state and passes
 * MutableState holders down to WifiStep, ExperienceDashboard and the suspend helpers, which write
 * their results and the next step back into them. Network work runs on Dispatchers.IO, and the
 * polling helpers wait between attempts with fixed delays. Each polling step is started by a
 * LaunchedEffect keyed on retryNonce, so the retry button restarts it. Wizard progress is saved
 * per account and profile, so the flow can resume from where it was left.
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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.material3.Switch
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Supplies the prebuilt composable lambdas used below as dialog titles, texts, placeholders, field
 * labels and button contents. The member names are used as they stand.
 */
private typealias ExperienceLabels = `ComposableSingletons$AndroidPhysicalExperienceScreenKt`

/**
 * The bindings of the selected profile, as the dashboard shows them: active ones only, with the
 * profile's own name and role where the backend left them blank.
 */
internal fun loadVisible(
    selectedProfileId: String,
    context: Context,
    currentRoleId: String,
    currentDisplayName: String,
    currentPersonaContext: JSONObject,
): List<AndroidPhysicalBoundRecord> {
    // Falls back to the persona JSON's "displayName" when the passed name is blank. optString
    // returns an empty string for a missing key, so the fallback can still be blank, and records
    // with a blank name then stay blank.
    val displayName = currentDisplayName.ifBlank { currentPersonaContext.optString("displayName") }
    // The fetch is synchronous, so callers must run this off the main thread, as reloadVisible
    // does. A blank selectedProfileId keeps every active binding. Otherwise only active bindings
    // whose boundProfileId equals it are kept. For example, with id "p1", an active record bound
    // to "p2" and an inactive one bound to "p1" are both dropped.
    return AndroidPhysicalDataStore.fetchBindingsSync(context)
        .filter { it.isActive && (selectedProfileId.isBlank() || it.boundProfileId == selectedProfileId) }
        .map { it.copy(profileDisplayName = it.profileDisplayName.ifBlank { displayName }, appearanceRoleId = it.appearanceRoleId.ifBlank { currentRoleId }) }
}

/**
 * Returns one of two fixed palettes, chosen by LocalAndroidAccountIsDark. The Boolean argument is
 * true only in the dark palette.
 */
@Composable
private fun experienceColors(): AndroidPhysicalDashboardColors {
    val dark = LocalAndroidAccountIsDark.current
    return if (dark) {
        AndroidPhysicalDashboardColors(true, Color(0xFFF8F5F2), Color(0xFFA8A29C), Color(0xFF221F1C), Color(0xFF2C2824), Color(0x33FFFFFF))
    } else {
        AndroidPhysicalDashboardColors(false, Color(0xFF1D1A17), Color(0xFF77726C), Color.White, Color(0xFFF5F1EC), Color(0x14000000))
    }
}

/**
 * The physical Oki of one profile: the onboarding from the welcome page through QR scan, SoftAP
 * Wi-Fi provisioning, pairing, initialization and the device's greeting, then the dashboard with
 * wake word, motion, firmware, chat sync and unbinding.
 */
@Composable
internal fun AndroidPhysicalExperienceScreen(
    accountId: String,
    profile: AndroidChatProfile,
    currentRoleId: String,
    targetVoiceGender: String,
    onEnsureProfileSnapshotSynced: (suspend () -> Boolean)?,
    onBindingsChanged: () -> Unit,
    onOpenDeviceManager: (AndroidPhysicalBoundRecord) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = experienceColors()
    // Read once for this composition. It is null when nothing was saved for this account and
    // profile, and every field below then starts from its default.
    val cached = remember { AndroidPhysicalOnboardingSessionCache.load(accountId, profile.profileId) }
    // The step is restored only when the cached session is flagged active; otherwise the wizard
    // starts at WELCOME. valueOf throws IllegalArgumentException if stepName is not one of the
    // enum's names.
    val step = remember { mutableStateOf(cached?.takeIf { it.activeOnboardingSession }?.let { OnboardingFlowStep.valueOf(it.stepName) } ?: OnboardingFlowStep.WELCOME) }
    val resolvedDevice = remember { mutableStateOf(cached?.resolvedDevice) }
    val resolvedQrPayload = remember { mutableStateOf<String?>(cached?.resolvedQrPayload?.takeIf(String::isNotBlank)) }
    val wifiName = remember { mutableStateOf<String?>(cached?.wifiName?.takeIf(String::isNotBlank)) }
    // Always starts empty, even when a session is restored, because the cache save below receives
    // no password.
    val wifiPassword = remember { mutableStateOf("") }
    val openNetwork = remember { mutableStateOf(cached?.openNetwork ?: false) }
    val showsPassword = remember { mutableStateOf(false) }
    val provisioningNetworks = remember { mutableStateOf(cached?.provisioningNetworks) }
    val provisioningBusy = remember { mutableStateOf(false) }
    val provisioningCompleted = remember { mutableStateOf(cached?.provisioningCompleted ?: false) }
    val portalReachable = remember { mutableStateOf(false) }
    val awaitingHotspotPanelReturn = remember { mutableStateOf(false) }
    val phoneNetworkRestored = remember { mutableStateOf(false) }
    // Bumping this re-keys the LaunchedEffects of the CONNECTING, CONFIRMATION and SYNCING steps,
    // which restarts their polling helper from the beginning.
    val retryNonce = remember { mutableIntStateOf(0) }
    val flowError = remember { mutableStateOf<String?>(null) }
    val pairingIntent = remember { mutableStateOf<AndroidPhysicalPairingIntentResult?>(null) }
    val entityResponded = remember { mutableStateOf(false) }
    // Passed into the pairing attempt in connectAndCreateIntent. It starts true.
    val sharesChat = remember { mutableStateOf(true) }
    val initialization = remember { mutableStateOf<AndroidPhysicalInitializationState?>(null) }
    val visibleBindings = remember { mutableStateOf<List<AndroidPhysicalBoundRecord>>(emptyList()) }
    val gapsByBindingId = remember { mutableStateOf<Map<String, List<AndroidPhysicalChatSyncGap>>>(emptyMap()) }
    // The binding whose dashboard action is in flight. Every switch and button of that record is
    // disabled while this matches its bindingId.
    val busyBindingId = remember { mutableStateOf<String?>(null) }
    val actionError = remember { mutableStateOf<String?>(null) }
    val pendingRevocation = remember { mutableStateOf<AndroidPhysicalBoundRecord?>(null) }
    // Together with pendingRevocation, this shows the force-unbind dialog in the dashboard. Both
    // are handed to revokeBindingAndRefresh.
    val pendingOfflineForce = remember { mutableStateOf(false) }
    val clearWifiOnRevoke = remember { mutableStateOf(false) }
    val showScanner = remember { mutableStateOf(false) }
    val showManualInput = remember { mutableStateOf(false) }
    val pendingMismatch = remember { mutableStateOf<AndroidPhysicalDevice?>(null) }
    val showResetConfirm = remember { mutableStateOf(false) }
    // Incrementing this reruns the LaunchedEffect keyed on it, which reloads bindings and chat
    // gaps.
    val refreshKey = remember { mutableIntStateOf(0) }

    // Loads bindings on IO and publishes them first, then builds the gap map and publishes it, so
    // cards can appear before their gaps. It only switches WELCOME to DASHBOARD. A wizard step
    // already in progress is never overridden by an existing binding.
    fun reloadVisible() {
        scope.launch {
            val list = withContext(Dispatchers.IO) {
                loadVisible(profile.profileId, context, currentRoleId, profile.displayName, profile.personaContext)
            }
            visibleBindings.value = list
            val gaps = HashMap<String, List<AndroidPhysicalChatSyncGap>>()
            // syncChatGaps fills the local HashMap. The state receives it in one assignment only
            // after filling is done, so observers never see a partly built map.
            withContext(Dispatchers.IO) { syncChatGaps(list, gaps, context) }
            gapsByBindingId.value = gaps
            if (list.isNotEmpty() && step.value == OnboardingFlowStep.WELCOME) step.value = OnboardingFlowStep.DASHBOARD
        }
    }

    // Runs on first composition with key 0, and again after every refreshKey increment, such as
    // the one from the SUCCESS button.
    LaunchedEffect(refreshKey.intValue) { reloadVisible() }

    // The wizard survives leaving the screen for a while, e.g. to join the device's hotspot.
    LaunchedEffect(step.value, resolvedDevice.value, wifiName.value, provisioningNetworks.value, provisioningCompleted.value) {
        // Only the steps strictly between WELCOME and DASHBOARD are saved. Reaching either end
        // clears the cache, so a later visit starts at WELCOME, and reloadVisible can then move on
        // to the dashboard.
        val active = step.value != OnboardingFlowStep.WELCOME && step.value != OnboardingFlowStep.DASHBOARD
        if (active) {
            // The fourth argument, true, is the active flag that the restore at the top checks.
            // Null device details and lists are saved as empty values.
            AndroidPhysicalOnboardingSessionCache.save(
                accountId, profile.profileId, step.value.name, true, resolvedDevice.value, resolvedQrPayload.value.orEmpty(),
                wifiName.value.orEmpty(), openNetwork.value, provisioningNetworks.value.orEmpty(), provisioningCompleted.value,
            )
        } else {
            AndroidPhysicalOnboardingSessionCache.clear(accountId, profile.profileId)
        }
    }

    // A device that reports online == true skips Wi-Fi provisioning and goes to CONNECTING. If
    // online is false or null, the device goes to WIFI first.
    fun proceedWith(device: AndroidPhysicalDevice) {
        flowError.value = null
        step.value = if (device.online == true) OnboardingFlowStep.CONNECTING else OnboardingFlowStep.WIFI
    }

    // Closes both the scanner and the manual-entry dialog before resolving, then runs
    // ResolveQrDeviceStep on IO. On success, the trimmed text is kept as the QR payload for later
    // probes and pairing.
    fun handleCode(raw: String) {
        val clean = raw.trim()
        showScanner.value = false
        showManualInput.value = false
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                ResolveQrDeviceStep(context, clean, profile, currentRoleId, targetVoiceGender, currentRoleId)()
            }
            result.onSuccess { device ->
                resolvedDevice.value = device
                resolvedQrPayload.value = clean
                // A mismatch needs both role ids to be non-blank and to differ ignoring case. For
                // example, "fox" against "FOX" proceeds directly, and a blank id on either side
                // also proceeds. Otherwise the mismatch dialog asks first, and the step stays
                // where it was.
                val mismatch = device.appearanceRoleId.isNotBlank() && currentRoleId.isNotBlank() &&
                    !device.appearanceRoleId.equals(currentRoleId, ignoreCase = true)
                if (mismatch) pendingMismatch.value = device else proceedWith(device)
            }.onFailure { flowError.value = it.message }
        }
    }

    // Coming back from the system Wi-Fi panel: is the device's portal reachable now?
    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer acts only on ON_RESUME while awaitingHotspotPanelReturn is set, which WifiStep
    // does when joining the hotspot fails. The flag is cleared only when the portal is reachable,
    // so every later resume checks again. Reachability turning true then triggers WifiStep's
    // network scan.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && awaitingHotspotPanelReturn.value) {
                scope.launch {
                    val reachable = withContext(Dispatchers.IO) { checkReachable(context) }
                    portalReachable.value = reachable
                    if (reachable) awaitingHotspotPanelReturn.value = false
                }
            }
        }
        // Registered here. The object returned on the next line is what Compose disposes when the
        // lifecycle owner changes or the screen leaves composition.
        lifecycleOwner.lifecycle.addObserver(observer)
        AndroidPhysicalQrScannerLifecycleObserverDisposable(lifecycleOwner, observer)
    }

    Box(modifier = Modifier.fillMaxSize().background(if (colors.isDark) Color(0xFF171513) else Color(0xFFFAF7F3))) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Each step's LaunchedEffect lives inside its own branch, so moving to another step
            // cancels that step's polling coroutine.
            when (step.value) {
                OnboardingFlowStep.WELCOME -> StepHeader(colors, "绑定实体小奥", "让 ${profile.displayName} 住进实体小奥：扫码、配网、确认，三步完成。") {
                    Button(onClick = { step.value = OnboardingFlowStep.NEARBY }, colors = ButtonDefaults.buttonColors(containerColor = ExperienceBrandOrange)) {
                        Text("开始绑定", color = Color.White)
                    }
                }
                OnboardingFlowStep.NEARBY -> StepHeader(colors, "扫描实体二维码", "打开实体小奥，扫描它屏幕上的绑定二维码。") {
                    Button(onClick = { showScanner.value = true }, colors = ButtonDefaults.buttonColors(containerColor = ExperienceBrandOrange)) {
                        Text("扫码", color = Color.White)
                    }
                    TextButton(onClick = { showManualInput.value = true }) { Text("手动输入", color = ExperienceBrandOrange) }
                }
                // WifiStep receives the live state holders. It writes the reachability, the chosen
                // network, errors and the next step straight back into this screen's state.
                OnboardingFlowStep.WIFI -> WifiStep(
                    colors, context, resolvedDevice, wifiName, wifiPassword, openNetwork, showsPassword, provisioningNetworks,
                    provisioningBusy, provisioningCompleted, portalReachable, awaitingHotspotPanelReturn, phoneNetworkRestored,
                    flowError, step, retryNonce,
                )
                OnboardingFlowStep.CONNECTING -> {
                    StepHeader(colors, "等待实体联网", if (phoneNetworkRestored.value) "手机网络已恢复，正在等实体连上 Wi-Fi…" else "正在确认实体的网络状态…") {
                        if (flowError.value == null) CircularProgressIndicator(color = ExperienceBrandOrange)
                    }
                    // Starts polling when CONNECTING is entered and restarts it whenever the retry
                    // button bumps retryNonce.
                    LaunchedEffect(retryNonce.intValue) {
                        connectAndCreateIntent(
                            context, profile, onEnsureProfileSnapshotSynced, resolvedDevice, resolvedQrPayload, sharesChat,
                            phoneNetworkRestored, pairingIntent, flowError, step,
                        )
                    }
                }
                OnboardingFlowStep.CONFIRMATION -> {
                    StepHeader(colors, "在实体上确认", if (entityResponded.value) "实体已显示确认，请在实体上点按确认绑定。" else "正在把绑定请求发给实体…") {
                        if (flowError.value == null) CircularProgressIndicator(color = ExperienceBrandOrange)
                    }
                    // Keyed on the intent id as well, so storing a pairing intent with a different
                    // id restarts the wait for confirmation.
                    LaunchedEffect(pairingIntent.value?.intentId, retryNonce.intValue) {
                        awaitConfirmation(context, pairingIntent, entityResponded, flowError, step)
                    }
                    // Offered only after an error. If an intent exists, it is cancelled on the
                    // server first, and then the pairing state is reset.
                    if (flowError.value != null) {
                        TextButton(onClick = {
                            val intentId = pairingIntent.value?.intentId
                            scope.launch {
                                if (intentId != null) withContext(Dispatchers.IO) { CancelPairingIntentStep(context, intentId)() }
                                resetPairingState(context, null, pairingIntent, flowError, provisioningCompleted, portalReachable, step)
                            }
                        }) { Text("取消配对", color = colors.secondary) }
                    }
                }
                OnboardingFlowStep.SYNCING -> {
                    StepHeader(colors, "同步资料", "实体正在读取 ${profile.displayName} 的资料与记忆…") {
                        if (flowError.value == null) CircularProgressIndicator(color = ExperienceBrandOrange)
                    }
                    // This list grows and updates as awaitInitialization publishes each polled
                    // state.
                    initialization.value?.capabilities?.forEach { capability ->
                        Text("${capability.title} · ${capability.statusText}", color = colors.secondary, fontSize = 13.sp)
                    }
                    LaunchedEffect(retryNonce.intValue) {
                        awaitInitialization(context, resolvedDevice, initialization, flowError, step)
                    }
                }
                OnboardingFlowStep.GREETING -> {
                    StepHeader(colors, "实体向你问好", "${profile.displayName} 已经在实体上和你打招呼了。") {}
                    // Runs once each time GREETING is entered. If the step is left within the 1.2
                    // s, for example by a reset, the move to SUCCESS is cancelled.
                    LaunchedEffect(Unit) {
                        delay(1200)
                        step.value = OnboardingFlowStep.SUCCESS
                    }
                }
                OnboardingFlowStep.SUCCESS -> StepHeader(colors, "绑定完成", "以后和 ${profile.displayName} 的聊天会在手机与实体之间同步。") {
                    Button(onClick = {
                        scope.launch {
                            // Refetches bindings and refreshes only the record for the device just
                            // bound. It then notifies the caller, shows the dashboard and bumps
                            // refreshKey, so the dashboard reloads its list.
                            val bindings = withContext(Dispatchers.IO) { FetchBindingsStep(context)() }
                            bindings.firstOrNull { it.physicalDeviceId == resolvedDevice.value?.physicalDeviceId }?.let { bound ->
                                withContext(Dispatchers.IO) { refreshBoundRecord(context, bound) }
                            }
                            onBindingsChanged()
                            step.value = OnboardingFlowStep.DASHBOARD
                            refreshKey.intValue += 1
                        }
                    }, colors = ButtonDefaults.buttonColors(containerColor = ExperienceBrandOrange)) { Text("进入实体主页", color = Color.White) }
                }
                OnboardingFlowStep.DASHBOARD -> ExperienceDashboard(
                    colors, context, profile, currentRoleId, visibleBindings, gapsByBindingId, busyBindingId, actionError,
                    pendingRevocation, pendingOfflineForce, clearWifiOnRevoke, onBindingsChanged, onOpenDeviceManager,
                    onStartBinding = { step.value = OnboardingFlowStep.NEARBY },
                    onUnbound = { step.value = OnboardingFlowStep.WELCOME },
                    onDismiss = onDismiss,
                )
            }

            // The error shows under any step. A retry is offered only for the three polling steps.
            // The retry clears the error first because their spinners are drawn only while
            // flowError is null.
            flowError.value?.let { message ->
                Text(message, color = ExperienceRed, fontSize = 14.sp)
                if (step.value in setOf(OnboardingFlowStep.CONNECTING, OnboardingFlowStep.CONFIRMATION, OnboardingFlowStep.SYNCING)) {
                    Button(onClick = {
                        flowError.value = null
                        retryNonce.intValue += 1
                    }, colors = ButtonDefaults.buttonColors(containerColor = ExperienceBrandOrange)) { Text("重试", color = Color.White) }
                }
            }
            // A restart is offered on every wizard step, but never on WELCOME or the dashboard.
            if (step.value != OnboardingFlowStep.WELCOME && step.value != OnboardingFlowStep.DASHBOARD) {
                TextButton(onClick = { showResetConfirm.value = true }) { Text("重新开始绑定", color = colors.secondary) }
            }
        }
    }

    if (showScanner.value) {
        AndroidPhysicalQrScannerDialog(
            onCancel = { showScanner.value = false },
            onManualInput = {
                showScanner.value = false
                showManualInput.value = true
            },
            onScan = ::handleCode,
        )
    }
    if (showManualInput.value) {
        // Remembered inside the if, so the typed text is dropped whenever the dialog closes, and
        // each reopening starts empty.
        val text = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showManualInput.value = false },
            title = ExperienceLabels.`lambda$-1400938215`,
            text = {
                OutlinedTextField(value = text.value, onValueChange = { text.value = it }, placeholder = ExperienceLabels.`lambda$-859838957`, singleLine = true)
            },
            confirmButton = {
                Button(onClick = { handleCode(text.value) }, enabled = text.value.isNotBlank(), content = ExperienceLabels.`lambda$1085964037`)
            },
            dismissButton = { TextButton(onClick = { showManualInput.value = false }, content = ExperienceLabels.`lambda$-2111239916`) },
        )
    }
    // "Continue" proceeds with the device despite the mismatch. "Cancel" drops the resolved
    // device, and the flow stays on the scanning step.
    pendingMismatch.value?.let { device ->
        AlertDialog(
            onDismissRequest = { pendingMismatch.value = null },
            title = ExperienceLabels.`lambda$-24502252`,
            text = { Text("这台实体的外观是「${device.modelDisplayName ?: device.appearanceRoleId}」，与 ${profile.displayName} 的外观设定不一致。仍可继续绑定，实体会以 ${profile.displayName} 的身份陪伴你。") },
            confirmButton = {
                TextButton(onClick = {
                    pendingMismatch.value = null
                    proceedWith(device)
                }, content = ExperienceLabels.`lambda$1983831565`)
            },
            dismissButton = {
                TextButton(onClick = {
                    pendingMismatch.value = null
                    resolvedDevice.value = null
                }, content = ExperienceLabels.`lambda$792173327`)
            },
        )
    }
    // The id of the old intent is read before the coroutine starts, so resetPairingState still
    // receives it after the state is cleared. The cache, device and payload are cleared before
    // that reset.
    if (showResetConfirm.value) {
        AlertDialog(
            onDismissRequest = { showResetConfirm.value = false },
            title = ExperienceLabels.`lambda$396512248`,
            text = ExperienceLabels.`lambda$-1022811783`,
            confirmButton = {
                TextButton(onClick = {
                    showResetConfirm.value = false
                    val oldIntent = pairingIntent.value?.intentId
                    scope.launch {
                        AndroidPhysicalOnboardingSessionCache.clear(accountId, profile.profileId)
                        resolvedDevice.value = null
                        resolvedQrPayload.value = null
                        resetPairingState(context, oldIntent, pairingIntent, flowError, provisioningCompleted, portalReachable, step)
                    }
                }, content = ExperienceLabels.`lambda$-1770108687`)
            },
            dismissButton = { TextButton(onClick = { showResetConfirm.value = false }, content = ExperienceLabels.`lambda$-313789453`) },
        )
    }
}

/**
 * A card with a title, a subtitle and then the caller's action slot. Every wizard step and the
 * dashboard's empty state are drawn with it.
 */
@Composable
private fun StepHeader(colors: AndroidPhysicalDashboardColors, title: String, subtitle: String, actions: @Composable () -> Unit) {
    Surface(shape = RoundedCornerShape(20.dp), color = colors.cardBg, border = BorderStroke(1.dp, colors.cardBorder)) {
        Column(modifier = Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(title, color = colors.primary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = colors.secondary, fontSize = 14.sp)
            actions()
        }
    }
}

/**
 * The phone joins the device's hotspot, picks the home Wi-Fi from the device's own scan and hands
 * the credentials to its portal.
 */
@Composable
private fun WifiStep(
    colors: AndroidPhysicalDashboardColors,
    context: Context,
    resolvedDevice: MutableState<AndroidPhysicalDevice?>,
    wifiName: MutableState<String?>,
    wifiPassword: MutableState<String>,
    openNetwork: MutableState<Boolean>,
    showsPassword: MutableState<Boolean>,
    provisioningNetworks: MutableState<List<AndroidPhysicalSoftApNetwork>?>,
    provisioningBusy: MutableState<Boolean>,
    provisioningCompleted: MutableState<Boolean>,
    portalReachable: MutableState<Boolean>,
    awaitingHotspotPanelReturn: MutableState<Boolean>,
    phoneNetworkRestored: MutableState<Boolean>,
    flowError: MutableState<String?>,
    step: MutableState<OnboardingFlowStep>,
    retryNonce: androidx.compose.runtime.MutableIntState,
) {
    // Coroutines launched from this scope are cancelled when the step leaves composition.
    val scope = rememberCoroutineScope()
    // This is blank when no device is resolved or the device gave no provisioning SSID. The header
    // then shows a placeholder hotspot name.
    val hotspot = resolvedDevice.value?.provisioningSsid.orEmpty()
    // Leaving this step gives the hotspot back to the system.
    DisposableEffect(Unit) { HotspotDisposable() }
    // Checks once on entering the step, on IO, whether the device portal can already be reached.
    LaunchedEffect(Unit) {
        portalReachable.value = SoftApReachableStep(context).let { reachable -> withContext(Dispatchers.IO) { reachable() } }
    }
    // Whenever reachability becomes true, the networks visible to the device are scanned. Becoming
    // false does nothing.
    LaunchedEffect(portalReachable.value) {
        if (portalReachable.value) scanProvisioningNetworks(context, provisioningNetworks)
    }
    StepHeader(colors, "为实体连接 Wi-Fi", if (portalReachable.value) "已连上实体热点，选择家里的 2.4GHz Wi-Fi。" else "先在手机 WLAN 中连接实体热点「${hotspot.ifBlank { "OKI-…" }}」。") {
        if (!portalReachable.value) {
            Button(onClick = {
                scope.launch {
                    // Joined and AlreadyConnected mark the portal reachable directly. Any other
                    // outcome sets the flag that makes the screen's resume observer check again
                    // after the user returns from the system panel, and shows the outcome's
                    // message.
                    val outcome = withContext(Dispatchers.IO) { AndroidPhysicalSoftApClient.joinHotspotDetailedSync(context, hotspot) }
                    when (outcome) {
                        AndroidHotspotJoinOutcome.Joined, AndroidHotspotJoinOutcome.AlreadyConnected -> portalReachable.value = true
                        else -> {
                            awaitingHotspotPanelReturn.value = true
                            flowError.value = outcome.userMessage(hotspot)
                        }
                    }
                }
            }, colors = ButtonDefaults.buttonColors(containerColor = ExperienceBrandOrange)) { Text("连接实体热点", color = Color.White) }
        }
        // Tapping a row fills the SSID and takes its open flag, and an open network hides the
        // password field below.
        provisioningNetworks.value?.forEach { network ->
            Row(
                modifier = Modifier.fillMaxWidth().clickable {
                    wifiName.value = network.ssid
                    openNetwork.value = network.isOpen
                }.padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(network.ssid, color = if (network.ssid == wifiName.value) ExperienceBrandOrange else colors.primary)
                // take clamps at the string's length, so bars above 3 still show three glyphs, and
                // 0 shows none. take requires a non-negative count.
                Text("▂▄▆".take(network.bars) + if (network.isOpen) " 开放" else "", color = colors.secondary, fontSize = 12.sp)
            }
        }
        // The SSID can also be typed by hand. openNetwork keeps whatever value the last tapped
        // network gave it.
        OutlinedTextField(
            value = wifiName.value.orEmpty(),
            onValueChange = { wifiName.value = it },
            label = ExperienceLabels.`lambda$83028037`,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        if (!openNetwork.value) {
            OutlinedTextField(
                value = wifiPassword.value,
                onValueChange = { wifiPassword.value = it },
                label = ExperienceLabels.`lambda$418181604`,
                singleLine = true,
                visualTransformation = if (showsPassword.value) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = {
                    TextButton(onClick = { showsPassword.value = !showsPassword.value }) { Text(if (showsPassword.value) "隐藏" else "显示", fontSize = 12.sp) }
                },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Enabled only with a reachable portal, no submission in flight and a non-blank SSID. The
        // password is not checked here.
        Button(
            onClick = {
                scope.launch {
                    submitSoftApCredentials(
                        context, provisioningBusy, flowError, openNetwork, wifiPassword, wifiName, showsPassword, provisioningCompleted,
                        portalReachable, awaitingHotspotPanelReturn, phoneNetworkRestored, step, retryNonce,
                    )
                }
            },
            enabled = portalReachable.value && !provisioningBusy.value && !wifiName.value.isNullOrBlank(),
            colors = ButtonDefaults.buttonColors(containerColor = ExperienceBrandOrange),
        ) { Text(if (provisioningBusy.value) "正在下发…" else "下发 Wi-Fi 给实体", color = Color.White) }
        if (portalReachable.value) {
            // Replaces the whole list with a fresh scan from the device.
            TextButton(onClick = {
                scope.launch { provisioningNetworks.value = withContext(Dispatchers.IO) { scanNetworks(context) } }
            }) { Text("重新扫描", color = colors.secondary) }
        }
        // Skips sending credentials and goes straight to CONNECTING, which then waits for the
        // device to report itself online.
        TextButton(onClick = {
            flowError.value = null
            step.value = OnboardingFlowStep.CONNECTING
        }, content = ExperienceLabels.`lambda$1330111010`)
    }
}

/**
 * Waits for the device to report itself online, then opens the pairing intent.
 */
private suspend fun connectAndCreateIntent(
    context: Context,
    profile: AndroidChatProfile,
    onEnsureProfileSnapshotSynced: (suspend () -> Boolean)?,
    resolvedDevice: MutableState<AndroidPhysicalDevice?>,
    resolvedQrPayload: MutableState<String?>,
    sharesChat: MutableState<Boolean>,
    phoneNetworkRestored: MutableState<Boolean>,
    pairingIntent: MutableState<AndroidPhysicalPairingIntentResult?>,
    flowError: MutableState<String?>,
    step: MutableState<OnboardingFlowStep>,
) {
    // A failed or null first probe falls back to the device resolved from the QR code.
    var device = withContext(Dispatchers.IO) { androidPhysicalProbeResult(context, resolvedQrPayload) }.getOrNull() ?: resolvedDevice.value
    // Up to 30 further probes, 2 s apart, which is about 60 s at most. If the device is already
    // online, the loop exits before any delay.
    for (attempt in 0 until 30) {
        if (device?.online == true) break
        delay(2000)
        val probed = withContext(Dispatchers.IO) { probeDevice(context, resolvedQrPayload) }
        // A failed probe keeps the last known device. Any successful probe marks the phone's
        // network as restored, which changes the CONNECTING subtitle.
        device = probed ?: device
        if (probed != null) phoneNetworkRestored.value = true
    }
    // Still offline after all the probes means an error. Retrying reruns the whole function,
    // including the first probe.
    if (device?.online != true) {
        flowError.value = "实体还没有连上网络。请确认 Wi-Fi 密码正确、实体在路由器附近，然后重试。"
        return
    }
    val online: AndroidPhysicalDevice = device
    resolvedDevice.value = online
    // A holder that the pairing retry writes its outcome into. If it is still null afterwards,
    // that case is reported as a generic network error.
    val outcome = Ref.ObjectRef<AndroidPhysicalPairingAttemptOutcome?>()
    withContext(Dispatchers.IO) {
        androidPhysicalPairingRetry(outcome, context, profile, online, onEnsureProfileSnapshotSynced, sharesChat, resolvedQrPayload)
    }
    // Success stores the intent and moves to CONFIRMATION. Failure shows the error's message and
    // stays on CONNECTING for a retry.
    when (val result = outcome.element) {
        is AndroidPhysicalPairingAttemptOutcome.Success -> {
            pairingIntent.value = result.result
            step.value = OnboardingFlowStep.CONFIRMATION
        }
        is AndroidPhysicalPairingAttemptOutcome.Failure -> flowError.value = result.error.message
        null -> flowError.value = "网络连接异常，请检查网络后重试。"
    }
}

/**
 * Hands the claim to the device and polls until it confirms; about 45 s at most.
 */
private suspend fun awaitConfirmation(
    context: Context,
    pairingIntent: MutableState<AndroidPhysicalPairingIntentResult?>,
    entityResponded: MutableState<Boolean>,
    flowError: MutableState<String?>,
    step: MutableState<OnboardingFlowStep>,
) {
    // Without an intent, this returns silently, and the step keeps showing its spinner.
    val intent = pairingIntent.value ?: return
    val secret = intent.claimSecret
    val latest = Ref.ObjectRef<AndroidPhysicalPairingIntentResult>().apply { element = intent }
    // A new key for each run, so every retry delivers under a fresh key. The same key is reused by
    // all delivery and poll calls within one run.
    val deliveryKey = UUID.randomUUID().toString()
    val delivered = Ref.BooleanRef()
    // Delivery to the device is attempted only when the intent carries a non-blank claim secret.
    // The result is kept in delivered, which each poll step receives.
    if (!secret.isNullOrBlank()) {
        delivered.element = withContext(Dispatchers.IO) { androidPhysicalDeliveryRetry(context, latest, secret, deliveryKey) }
    }
    // 45 polls, 1 s apart, give the roughly 45 s limit. Statuses other than the ones handled below
    // keep the loop polling.
    for (pollIdx in 0 until 45) {
        delay(1000)
        withContext(Dispatchers.IO) { PairingPollStep(delivered, secret, pollIdx, context, latest, deliveryKey, entityResponded)() }
        // Publishing each poll result also publishes its intentId. A changed id restarts this
        // function through the LaunchedEffect keyed on it.
        pairingIntent.value = latest.element
        when (latest.element.status) {
            "claimed" -> {
                androidPhysicalEntityResponded(entityResponded)
                step.value = OnboardingFlowStep.SYNCING
                return
            }
            "expired", "cancelled" -> {
                flowError.value = "实体屏幕上的绑定二维码或配对请求已过期，请重新扫码。"
                return
            }
        }
    }
    // Reached only when every poll ended with neither "claimed" nor an expired or cancelled
    // status.
    flowError.value = "暂未收到实体确认回执，请确认实体开机并保持 Wi-Fi 联网后重试。"
}

/**
 * Polls the new binding's initialization until the device can serve the app.
 */
private suspend fun awaitInitialization(
    context: Context,
    resolvedDevice: MutableState<AndroidPhysicalDevice?>,
    initialization: MutableState<AndroidPhysicalInitializationState?>,
    flowError: MutableState<String?>,
    step: MutableState<OnboardingFlowStep>,
) {
    val deviceId = resolvedDevice.value?.physicalDeviceId
    // Needs an active binding whose device id matches the resolved device. Without one, the user
    // is asked to retry later.
    val bound = withContext(Dispatchers.IO) { fetchBindings(context) }.firstOrNull { it.physicalDeviceId == deviceId && it.isActive }
    if (bound == null) {
        flowError.value = "绑定记录尚未同步，请稍后重试。"
        return
    }
    // One fetch, then up to 40 polls 1.5 s apart, which is about 60 s, while the application is
    // not ready. Each intermediate state is published, so the capability lines update.
    var state = withContext(Dispatchers.IO) { fetchInitialization(context, bound) }
    val polls = Ref.IntRef()
    while (!state.applicationReady && polls.element < 40) {
        initialization.value = state
        delay(1500)
        polls.element += 1
        state = withContext(Dispatchers.IO) { InitializationPollStep(polls, context, bound)() }
    }
    // The final state is always published. Only a ready state moves on to GREETING.
    initialization.value = state
    if (state.applicationReady) step.value = OnboardingFlowStep.GREETING
    else flowError.value = "实体初始化还没有完成，请保持实体联网后重试。"
}

/**
 * The profile's bound device: its state, wake word, motion, firmware, chat sync with the gaps
 * waiting for a choice, and unbinding.
 */
@Composable
private fun ExperienceDashboard(
    colors: AndroidPhysicalDashboardColors,
    context: Context,
    profile: AndroidChatProfile,
    currentRoleId: String,
    visibleBindings: MutableState<List<AndroidPhysicalBoundRecord>>,
    gapsByBindingId: MutableState<Map<String, List<AndroidPhysicalChatSyncGap>>>,
    busyBindingId: MutableState<String?>,
    actionError: MutableState<String?>,
    pendingRevocation: MutableState<AndroidPhysicalBoundRecord?>,
    pendingOfflineForce: MutableState<Boolean>,
    clearWifiOnRevoke: MutableState<Boolean>,
    onBindingsChanged: () -> Unit,
    onOpenDeviceManager: (AndroidPhysicalBoundRecord) -> Unit,
    onStartBinding: () -> Unit,
    onUnbound: () -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // When this is non-null, WakeWordEditor is shown for that record, and closeSyncFor below does
    // the same for the dialog that confirms turning chat sync off.
    val wakeEditorFor = remember { mutableStateOf<AndroidPhysicalBoundRecord?>(null) }
    val closeSyncFor = remember { mutableStateOf<AndroidPhysicalBoundRecord?>(null) }
    // One flag for the whole dashboard, so while any record's upgrade is starting, every upgrade
    // button is disabled.
    val otaBusy = remember { mutableStateOf(false) }
    val personaContext = profile.personaContext

    // Marks the record busy, then unbinds it. The checkbox's current value is read here, at call
    // time, as the clear-Wi-Fi choice.
    fun revoke(item: AndroidPhysicalBoundRecord, force: Boolean) {
        busyBindingId.value = item.bindingId
        scope.launch {
            revokeBindingAndRefresh(
                item, force, context, currentRoleId, profile.displayName, personaContext, profile.profileId, busyBindingId,
                visibleBindings, actionError, pendingRevocation, pendingOfflineForce, clearWifiOnRevoke, onBindingsChanged,
                clearWifiOnRevoke.value, onUnbound,
            )
        }
    }

    // The empty state is shown above the list. When the list is empty, that is all the list area
    // holds.
    if (visibleBindings.value.isEmpty()) {
        StepHeader(colors, "还没有绑定实体", "${profile.displayName} 目前只在手机上。") {
            Button(onClick = onStartBinding, colors = ButtonDefaults.buttonColors(containerColor = ExperienceBrandOrange)) { Text("绑定实体", color = Color.White) }
        }
    }
    visibleBindings.value.forEach { record ->
        val busy = busyBindingId.value == record.bindingId
        Surface(shape = RoundedCornerShape(20.dp), color = colors.cardBg, border = BorderStroke(1.dp, colors.cardBorder)) {
            Column(modifier = Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                    Text(record.title, color = colors.primary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text(if (record.isOnline) "在线" else "离线", color = if (record.isOnline) Color(0xFF34C759) else colors.secondary, fontSize = 13.sp)
                }
                Text("${record.bindingStatusText} · 电量 ${record.batteryPercent}% · ${record.currentWifiSsid.ifBlank { "未联网" }}", color = colors.secondary, fontSize = 13.sp)
                Text(record.profileStatusText, color = colors.secondary, fontSize = 13.sp)
                // Tapping the wake word card opens the editor for this record.
                Surface(shape = RoundedCornerShape(14.dp), color = colors.insetBg, modifier = Modifier.fillMaxWidth().clickable { wakeEditorFor.value = record }) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text("唤醒词", color = colors.secondary, fontSize = 12.sp)
                        Text(record.wakeWord, color = colors.primary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                        Text(record.wakeStatusText, color = colors.secondary, fontSize = 12.sp)
                    }
                }
                // Sends a copy of the record with the new motion flag. A returned record replaces
                // the one with the same bindingId. On a null result the list is unchanged, so the
                // switch, bound to the record, shows the old value again.
                SettingSwitch(colors, "摇头点头动作", record.servoEnabled, enabled = !busy) { checked ->
                    scope.launch {
                        withContext(Dispatchers.IO) { AndroidPhysicalDataStore.syncMotionSettingsSync(context, record.copy(servoEnabled = checked)) }
                            ?.let { updated -> visibleBindings.value = visibleBindings.value.map { if (it.bindingId == updated.bindingId) updated else it } }
                    }
                }
                // Turning chat sync off asks for confirmation first. Turning it on marks the
                // record busy and refreshes its gaps and the list directly.
                SettingSwitch(colors, "聊天同步", record.chatSyncEnabled, enabled = !busy) { checked ->
                    if (!checked) {
                        closeSyncFor.value = record
                    } else {
                        busyBindingId.value = record.bindingId
                        scope.launch {
                            refreshGapsAndVisible(
                                record, context, currentRoleId, profile.displayName, personaContext, profile.profileId, busyBindingId,
                                visibleBindings, gapsByBindingId, onBindingsChanged,
                            )
                        }
                    }
                }
                // Only gaps that still need a choice are shown, as one card each.
                gapsByBindingId.value[record.bindingId].orEmpty().filter { it.needsChoice }.forEach { gap ->
                    Surface(shape = RoundedCornerShape(14.dp), color = colors.insetBg) {
                        Column(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Shows the first 16 characters of startedAt with 'T' replaced by a
                            // space, which trims an ISO-8601 timestamp down to the date and
                            // hours:minutes.
                            Text("聊天同步关闭期间（${gap.startedAt.take(16).replace('T', ' ')} 起）两端的聊天尚未合并。", color = colors.primary, fontSize = 13.sp)
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // A non-null result replaces this binding's gap list. The busy
                                // mark is cleared in either case.
                                Button(onClick = {
                                    busyBindingId.value = record.bindingId
                                    scope.launch {
                                        val next = withContext(Dispatchers.IO) { chooseNextChatHistory(context, record, gap) }
                                        if (next != null) gapsByBindingId.value = gapsByBindingId.value + (record.bindingId to next)
                                        busyBindingId.value = null
                                    }
                                }, enabled = !busy, colors = ButtonDefaults.buttonColors(containerColor = ExperienceBrandOrange), content = ExperienceLabels.`lambda$1924267058`)
                                // runPhysicalSyncAndBind receives busyBindingId and the gap map,
                                // so clearing the busy mark is left to it.
                                TextButton(onClick = {
                                    busyBindingId.value = record.bindingId
                                    scope.launch { runPhysicalSyncAndBind(record, gap, busyBindingId, gapsByBindingId, context) }
                                }, enabled = !busy) { Text("不同步", color = colors.secondary) }
                            }
                        }
                    }
                }
                // Shown when an update is available or an upgrade is under way. While the state is
                // "idle", the row shows current → latest with an upgrade button. Otherwise it
                // shows the target version, falling back to the latest.
                if (record.otaUpdateAvailable || record.otaState != "idle") {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                        Text(
                            if (record.otaState == "idle") "固件 ${record.firmwareVersion} → ${record.latestFirmwareVersion}" else "固件升级中：${record.otaTargetVersion ?: record.latestFirmwareVersion}",
                            color = colors.primary, fontSize = 14.sp,
                        )
                        if (record.otaState == "idle") {
                            TextButton(onClick = {
                                otaBusy.value = true
                                scope.launch {
                                    // The callback swaps the updated record into the list by
                                    // bindingId. otaBusy is handed over as well.
                                    updateBoundDeviceOta(context, record, otaBusy) { updated ->
                                        visibleBindings.value = visibleBindings.value.map { if (it.bindingId == updated.bindingId) updated else it }
                                    }
                                }
                            }, enabled = !otaBusy.value) { Text("升级固件", color = ExperienceBrandOrange) }
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    TextButton(onClick = { onOpenDeviceManager(record) }) { Text("设备管理", color = ExperienceBrandOrange) }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A single flag shared by every record. It is read only when revoke runs.
                        Checkbox(checked = clearWifiOnRevoke.value, onCheckedChange = { clearWifiOnRevoke.value = it })
                        Text("同时清除实体 Wi-Fi", color = colors.secondary, fontSize = 12.sp)
                    }
                }
                // Tapping sets pendingRevocation before revoking without force. The offline dialog
                // below relies on that record to know which binding to force-unbind.
                Box(
                    modifier = Modifier.fillMaxWidth().height(44.dp).clickable(enabled = !busy) {
                        pendingRevocation.value = record
                        revoke(record, force = false)
                    },
                    content = { ExperienceLabels.`lambda$-1004815730`() },
                )
            }
        }
    }
    actionError.value?.let { Text(it, color = ExperienceRed, fontSize = 13.sp) }
    TextButton(onClick = onDismiss) { Text("返回", color = colors.secondary) }

    // Shown only while the flag is set and a pending record exists. Confirming revokes the same
    // record again with force = true.
    if (pendingOfflineForce.value) {
        pendingRevocation.value?.let { record ->
            AlertDialog(
                onDismissRequest = { pendingOfflineForce.value = false },
                title = { Text("实体离线") },
                text = { Text("实体当前离线，云端无法通知它解绑。强制解绑后，实体联网时会自动清理。") },
                confirmButton = { TextButton(onClick = { revoke(record, force = true) }) { Text("强制解绑", color = ExperienceRed) } },
                dismissButton = { TextButton(onClick = { pendingOfflineForce.value = false }) { Text("取消") } },
            )
        }
    }
    // After the editor closes, each shown record is swapped for its saved copy with the same
    // bindingId. Records missing from the store stay as they were.
    wakeEditorFor.value?.let { record ->
        WakeWordEditor(context, record, onDone = {
            wakeEditorFor.value = null
            val saved = AndroidPhysicalDataStore.boundRecords(context)
            visibleBindings.value = visibleBindings.value.map { shown -> saved.firstOrNull { it.bindingId == shown.bindingId } ?: shown }
        })
    }
    // Confirming clears the dialog, marks the record busy and applies the chat sync change with a
    // refresh of the list.
    closeSyncFor.value?.let { record ->
        AlertDialog(
            onDismissRequest = { closeSyncFor.value = null },
            title = ExperienceLabels.`lambda$-1048879425`,
            text = ExperienceLabels.`lambda$1303978816`,
            confirmButton = {
                TextButton(onClick = {
                    closeSyncFor.value = null
                    busyBindingId.value = record.bindingId
                    scope.launch {
                        refreshAfterChatSyncChange(
                            context, record, visibleBindings, busyBindingId, profile.profileId, currentRoleId, profile.displayName,
                            personaContext, onBindingsChanged,
                        )
                    }
                }, content = ExperienceLabels.`lambda$-919907656`)
            },
            dismissButton = { TextButton(onClick = { closeSyncFor.value = null }, content = ExperienceLabels.`lambda$-509158470`) },
        )
    }
}

/**
 * A controlled switch. onChange only reports the requested value, and the caller must update the
 * source for the switch to move.
 */
@Composable
private fun SettingSwitch(colors: AndroidPhysicalDashboardColors, title: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
        Text(title, color = colors.primary, fontSize = 15.sp)
        Switch(checked = checked, onCheckedChange = onChange, enabled = enabled)
    }
}

/** 3 to 8 Chinese characters, the only wake words the device can learn. */
private val wakeWordPattern = Regex("[\\u4e00-\\u9fff]{3,8}")

@Composable
private fun WakeWordEditor(context: Context, record: AndroidPhysicalBoundRecord, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    val text = remember { mutableStateOf(record.wakeWord) }
    val saving = remember { mutableStateOf(false) }
    // Recomputed on every recomposition from the trimmed text. For example, two characters fail
    // and four pass. The field is marked as an error only when it is non-blank and invalid, so an
    // empty field is not red, though saving stays disabled. Saving sends the trimmed word with the
    // record's existing sensitivity.
    val valid = wakeWordPattern.matches(text.value.trim())
    AlertDialog(
        onDismissRequest = onDone,
        title = { Text("自定义唤醒词") },
        text = {
            OutlinedTextField(
                value = text.value,
                onValueChange = { text.value = it },
                placeholder = ExperienceLabels.`lambda$1577323578`,
                trailingIcon = { IconButton(onClick = { text.value = "" }, content = ExperienceLabels.`lambda$160193759`) },
                isError = text.value.isNotBlank() && !valid,
                singleLine = true,
            )
        },
        confirmButton = {
            TextButton(onClick = {
                saving.value = true
                scope.launch { savePhysicalWakeEditor(context, onDone, record, text.value.trim() to record.wakeSensitivity, saving) }
            }, enabled = valid && !saving.value, content = ExperienceLabels.`lambda$-1265788262`)
        },
        dismissButton = { TextButton(onClick = onDone, content = ExperienceLabels.`lambda$-648610511`) },
    )
}
