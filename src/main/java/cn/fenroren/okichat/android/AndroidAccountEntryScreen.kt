/*
 * The signed-out screen keeps every form field in remembered Compose state, seeds several of them
 * from AndroidRegistrationFormCache and the repository, and writes the tab, login method, contact
 * and password back to the cache. A submit runs local checks first (agreement, contact shape, then
 * code or password) and only then makes one repository call. Most repository callbacks are posted
 * to the main looper through mainHandler before they change state. Unified and biometric sign-ins
 * report through onUnifiedOutcome, and a passcode success goes straight to confirmEntry, which
 * either passes the Success to onEntered or opens a retry dialog. The file also holds the
 * bind-contact dialog, the pending-deletion countdown dialog, the field, tab and agreement
 * widgets, and the two palettes.
 */
package cn.fenroren.okichat.android

import android.os.Build
import android.os.Handler
import android.os.Looper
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay

/**
 * The signed-out entry of the app: phone or email with a password or a verification code,
 * registration, the invite passcode (with the internal account id when the server asks for it)
 * and the biometric quick login. Every sign-in ends in confirmLoginEntry; [onEntered] gets its
 * classified outcome (home, creation or restore).
 */
@Composable
fun AndroidAccountEntryScreen(
    authRepository: DeviceAuthRepository,
    hasLocalOkiForAccount: (String?) -> Boolean,
    onEntered: (AndroidAccountBootstrapOutcome.Success) -> Unit,
) {
    // The context is used for every cache read and write, the biometric check and the legal links.
    val context = LocalContext.current
    val isDark = LocalAndroidAccountIsDark.current
    val palette = androidAccountEntryPalette(isDark)
    // Remembered so that each callback posts through the same Handler, which makes state writes
    // run on the main looper whatever thread the callback arrives on.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    // Recomputed only when the context changes; its displayName labels both the system prompt
    // title and the quick-login button.
    val biometricKind = remember(context) { AndroidBiometricQuickLogin.availableKind(context) }

    // Kept as a MutableState object rather than a delegate, so it is read through .value. The
    // legacy code is cleared once, on first composition, before the saved tab is loaded.
    val authTab = remember {
        AndroidRegistrationFormCache.clearLegacyCode(context)
        mutableStateOf(AndroidRegistrationFormCache.loadAuthTab(context))
    }
    // Only "password" and "code" are ever written here, by the two method tabs. This choice
    // matters only on the login tab, because registration always uses a code.
    var loginMethod by remember { mutableStateOf(AndroidRegistrationFormCache.loadLoginMethod(context)) }
    // codeState is an immutable value; every change replaces it through one of its methods. That
    // replacement is what recomposes the row and restarts the countdown effect.
    var codeState by remember {
        mutableStateOf(AndroidVerificationCodeBindingState(contactInput = AndroidRegistrationFormCache.loadContact(context)))
    }
    var password by remember { mutableStateOf(AndroidRegistrationFormCache.loadPassword(context)) }
    var displayName by remember { mutableStateOf("") }
    // Prefilled with the saved passcode, or empty when none is saved.
    var passcode by remember { mutableStateOf(authRepository.savedPasscode().orEmpty()) }
    var accountIdInput by remember { mutableStateOf("") }
    // Set true only when the server answers AccountIdRequired; after that the account id field
    // stays on the passcode form.
    var accountIdRequired by remember { mutableStateOf(false) }
    var agreed by remember { mutableStateOf(false) }
    // While true, both buttons are disabled and the main button shows a spinner. It is set before
    // each repository call and cleared in that call's callback.
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var diagnostic by remember { mutableStateOf<String?>(null) }
    // Remembered so the Retry button in the failure dialog can call confirmEntry again for the
    // same account.
    var entryFailureAccountId by remember { mutableStateOf<String?>(null) }
    // A non-null value is what shows the "login not finished" dialog; clearing it closes the
    // dialog.
    var entryFailureCode by remember { mutableStateOf<String?>(null) }
    // Decides whether the quick-login button is shown; it is re-read after every unified failure.
    var biometricEnabled by remember { mutableStateOf(authRepository.isBiometricLoginEnabled()) }
    // Read once per entry; the notice is removed from storage as it is read.
    var sessionReplacedNotice by remember { mutableStateOf(authRepository.consumeSessionReplacedNotice()) }

    AndroidAccountEntrySystemBars(isDark)

    // Coming back to the app clears the in-process suppression, so a pending auto prompt can show.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so the observer moves to a new owner if one is supplied. The last
    // expression, LoginLifecycleObserverRemoval, is this effect's dispose result.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                authRepository.resetImmediateBiometricPromptSuppressionOnAppResume()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LoginLifecycleObserverRemoval(lifecycleOwner, observer)
    }

    // One second per tick until the resend countdown reaches zero.
    LaunchedEffect(codeState.codeCountdown) {
        // Keyed on the countdown value, so each tick changes the key and relaunches the effect for
        // the next second, for example 60, 59 and so on down to 0, where it stops. A new send that
        // resets the value cancels the wait already running.
        if (codeState.codeCountdown > 0) {
            delay(1_000L)
            codeState = codeState.tickCountdown()
        }
    }

    // The last step of every sign-in on this screen. It passes whether a local Oki exists for the
    // account, and clears entryFailureCode first so a retry closes the open dialog.
    fun confirmEntry(accountId: String) {
        busy = true
        entryFailureCode = null
        // The outcome is applied on the main looper. A Failure keeps the account id and code for
        // the dialog, and a Success goes to onEntered with busy already cleared.
        authRepository.confirmLoginEntry(Build.MODEL, hasLocalOkiForAccount(accountId)) { outcome ->
            mainHandler.post {
                busy = false
                when (outcome) {
                    is AndroidAccountBootstrapOutcome.Success -> onEntered(outcome)
                    is AndroidAccountBootstrapOutcome.Failure -> {
                        entryFailureAccountId = accountId
                        entryFailureCode = outcome.code
                    }
                }
            }
        }
    }

    // Shared by registration, unified login and the biometric token login. Every branch runs
    // inside a main-looper post because it writes Compose state.
    fun onUnifiedOutcome(outcome: UnifiedAuthSessionOutcome) {
        mainHandler.post {
            when (outcome) {
                is UnifiedAuthSessionOutcome.Success -> {
                    // The contact is saved again here, so a successful sign-in leaves it in the
                    // cache for the next entry.
                    AndroidRegistrationFormCache.saveContact(context, codeState.contactInput)
                    // busy is not cleared before this call, because confirmEntry keeps it true
                    // until the entry step answers.
                    confirmEntry(outcome.accountId)
                }
                is UnifiedAuthSessionOutcome.PendingDeletion -> {
                    busy = false
                    // The coordinator holds the recovery data, and the dialog at the end of this
                    // screen reads it back from pendingLoginRecovery.
                    AndroidAccountDeletionCoordinator.presentLoginRecovery(
                        AndroidPendingDeletionLoginRecovery(
                            outcome.cancelTicket,
                            outcome.scheduledPurgeAt,
                            outcome.remainingSeconds,
                            outcome.message,
                            outcome.accountIdentifier,
                        ),
                    )
                }
                is UnifiedAuthSessionOutcome.Failure -> {
                    busy = false
                    // Re-read so the quick-login button matches the repository's current flag
                    // after a failed attempt.
                    biometricEnabled = authRepository.isBiometricLoginEnabled()
                    message = outcome.message
                }
            }
        }
    }

    // Only the contact is checked before sending; busy is not set. Resending is limited only by
    // the countdown that disables the send button.
    fun sendCode(scene: String) {
        val evaluation = evaluateUnifiedContact(codeState.contactInput)
        if (!evaluation.isValid) {
            message = evaluation.errorMessage
            return
        }
        message = null
        authRepository.sendVerificationCode(codeState.contactInput, scene) { ok, codeId, text ->
            mainHandler.post {
                codeState = if (ok) {
                    // The normalized contact and scene are stored with the code id, and submit
                    // later passes the same kind of values to validateForCodeSubmit.
                    codeState.onCodeSentSuccess(evaluation.normalized, scene, codeId, text)
                } else {
                    codeState.onCodeSentFailure(evaluation.normalized, text)
                }
            }
        }
    }

    // Checks run in a fixed order (agreement, contact shape, then code or password), and the first
    // failure returns with only its message set.
    fun submitUnified() {
        if (!agreed) {
            message = AndroidComplianceLegalLinks.AGREEMENT_REQUIRED_MESSAGE
            return
        }
        val evaluation = evaluateUnifiedContact(codeState.contactInput)
        if (!evaluation.isValid) {
            message = evaluation.errorMessage
            return
        }
        // Example: on the login tab with loginMethod "password", usesCode is false, so no code is
        // checked but the password must be non-blank. On the register tab, usesCode is always
        // true.
        val registering = authTab.value == "register"
        val usesCode = registering || loginMethod == "code"
        var code: String? = null
        var codeId: String? = null
        if (usesCode) {
            // The scene given here matches the one sendCode uses for the same tab, "register" or
            // "login".
            when (val validation = codeState.validateForCodeSubmit(evaluation.normalized, if (registering) "register" else "login")) {
                is AndroidCodeSubmitValidation.Invalid -> {
                    message = validation.errorMessage
                    return
                }
                is AndroidCodeSubmitValidation.Ready -> {
                    code = validation.code
                    codeId = validation.codeId
                }
            }
        } else if (password.isBlank()) {
            message = "请输入密码。"
            return
        }
        busy = true
        message = null
        // Contact and password are cached before the request, so they reload on the next entry
        // even if the request fails.
        AndroidRegistrationFormCache.saveContact(context, codeState.contactInput)
        AndroidRegistrationFormCache.savePassword(context, password)
        if (registering) {
            authRepository.registerUnifiedAccount(
                contact = codeState.contactInput,
                code = code.orEmpty(),
                password = password,
                displayName = displayName,
                deviceName = Build.MODEL,
                codeId = codeId,
                onComplete = ::onUnifiedOutcome,
            )
        } else {
            authRepository.loginWithUnifiedAccount(
                contact = codeState.contactInput,
                mode = if (usesCode) "code" else "password",
                code = code,
                password = if (usesCode) null else password,
                deviceName = Build.MODEL,
                hasLocalOkiForAccount = hasLocalOkiForAccount,
                codeId = codeId,
                onComplete = ::onUnifiedOutcome,
            )
        }
    }

    // Only the agreement is checked locally; the passcode and accountIdInput go to the server as
    // typed, and accountIdInput stays empty until its field has been shown.
    fun submitPasscode() {
        if (!agreed) {
            message = AndroidComplianceLegalLinks.AGREEMENT_REQUIRED_MESSAGE
            return
        }
        busy = true
        message = null
        diagnostic = null
        authRepository.loginWithPasscode(passcode, accountIdInput, Build.MODEL) { outcome ->
            mainHandler.post {
                when (outcome) {
                    is DeviceAuthOutcome.Success -> {
                        val accountId = outcome.accountId
                        // A Success with a null accountId only clears busy, because confirmEntry
                        // needs an account id.
                        if (accountId != null) confirmEntry(accountId) else busy = false
                    }
                    // The next submit sends whatever is then typed into the account id field that
                    // this branch reveals.
                    DeviceAuthOutcome.AccountIdRequired -> {
                        busy = false
                        accountIdRequired = true
                        message = "该通行口令需要填写内部账号ID。"
                    }
                    is DeviceAuthOutcome.Failure -> {
                        busy = false
                        // Both the user message and the diagnostic text are derived from the same
                        // Failure by the UI contract.
                        message = AndroidAccountEntryUiContract.loginFailureMessage(outcome)
                        diagnostic = AndroidAccountEntryUiContract.loginFailureDiagnostic(outcome)
                    }
                }
            }
        }
    }

    // busy is set before the system prompt. On success the token login reports through
    // onUnifiedOutcome, which posts its own state changes; on failure the error text is posted
    // directly.
    fun startBiometricLogin() {
        busy = true
        message = null
        AndroidBiometricQuickLogin.authenticate(
            context = context,
            title = "${biometricKind.displayName}快捷登录",
            subtitle = authRepository.biometricBoundContactDisplay().orEmpty(),
        ) { ok, error ->
            if (ok) {
                authRepository.loginWithBiometricToken(Build.MODEL, hasLocalOkiForAccount, ::onUnifiedOutcome)
            } else {
                mainHandler.post {
                    busy = false
                    message = error
                }
            }
        }
    }

    // The auto prompt is offered once, when the code decides one is pending.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once while this screen stays composed, and the prompt starts
        // only when the repository's pending flag is consumed as true.
        if (authRepository.consumeBiometricAutoPromptPending()) startBiometricLogin()
    }

    Box(Modifier.fillMaxSize().background(palette.background)) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("aolinu", color = BrandOrange, fontSize = 34.sp, fontWeight = FontWeight.Bold)
            Text("和你的 Oki 一起生活", color = palette.secondaryText, fontSize = 15.sp)
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The tab keys are compared as strings throughout: "passcode" selects the passcode
                // form and submitPasscode, and the other two use the unified form. Switching tabs
                // saves the key and clears message and diagnostic, but keeps every field's value.
                listOf("login" to "登录", "register" to "注册", "passcode" to "通行口令").forEach { (tab, label) ->
                    AndroidAccountEntryTab(label, authTab.value == tab, palette) {
                        authTab.value = tab
                        AndroidRegistrationFormCache.saveAuthTab(context, tab)
                        message = null
                        diagnostic = null
                    }
                }
            }
            Column(
                modifier = Modifier.widthIn(max = 480.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                when (authTab.value) {
                    "passcode" -> {
                        // Input is trimmed and then cut to 8 characters, so " abcd12345 " becomes
                        // "abcd1234".
                        AndroidAccountEntryField(passcode, { passcode = it.trim().take(8) }, "通行口令", palette)
                        if (accountIdRequired) {
                            // Input here is cut to 9 characters.
                            AndroidAccountEntryField(accountIdInput, { accountIdInput = it.take(9) }, "内部账号ID（8 位）", palette)
                        }
                    }
                    else -> {
                        val registering = authTab.value == "register"
                        AndroidAccountEntryField(
                            value = codeState.contactInput,
                            onValueChange = { codeState = codeState.onContactChanged(it) },
                            label = "手机号码或电子邮箱",
                            palette = palette,
                            keyboardType = KeyboardType.Email,
                        )
                        if (!registering) {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                AndroidAccountEntryTab("密码登录", loginMethod == "password", palette) {
                                    loginMethod = "password"
                                    AndroidRegistrationFormCache.saveLoginMethod(context, "password")
                                }
                                AndroidAccountEntryTab("验证码登录", loginMethod == "code", palette) {
                                    loginMethod = "code"
                                    AndroidRegistrationFormCache.saveLoginMethod(context, "code")
                                }
                            }
                        }
                        // Registration shows both the code row and the password field. Login shows
                        // only the one that loginMethod selects.
                        if (registering || loginMethod == "code") {
                            AndroidVerificationCodeRow(codeState, palette, { codeState = codeState.onCodeInputChanged(it) }) {
                                sendCode(if (registering) "register" else "login")
                            }
                        }
                        if (registering || loginMethod == "password") {
                            AndroidAccountEntryField(
                                value = password,
                                onValueChange = { password = it },
                                label = if (registering) "设置密码（可选）" else "密码",
                                palette = palette,
                                keyboardType = KeyboardType.Password,
                                secret = true,
                            )
                        }
                        if (registering) {
                            AndroidAccountEntryField(displayName, { displayName = it }, "你的称呼（可选）", palette)
                        }
                    }
                }
                AndroidAccountEntryAgreement(agreed, palette) { agreed = it }
                message?.let {
                    Text(it, color = settingsRed, fontSize = 14.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
                }
                (codeState.errorMessage ?: codeState.statusMessage)?.let {
                    Text(it, color = palette.secondaryText, fontSize = 13.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
                }
                diagnostic?.let {
                    Text(it, color = palette.secondaryText, fontSize = 11.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.fillMaxWidth())
                }
                Button(
                    onClick = { if (authTab.value == "passcode") submitPasscode() else submitUnified() },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    shape = RoundedCornerShape(25.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = BrandOrange, contentColor = Color.White),
                ) {
                    if (busy) {
                        CircularProgressIndicator(Modifier.height(20.dp), color = Color.White, strokeWidth = 2.dp)
                    } else {
                        Text(if (authTab.value == "register") "注册并登录" else "登录", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                // Hidden on the register tab, and shown on the others only while the repository
                // flag is on.
                if (biometricEnabled && authTab.value != "register") {
                    OutlinedButton(
                        onClick = { startBiometricLogin() },
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape = RoundedCornerShape(24.dp),
                    ) {
                        // Read on each composition of the button; when nothing is bound, the
                        // parenthesized suffix is left out.
                        val bound = authRepository.biometricBoundContactDisplay()
                        Text(
                            "使用${biometricKind.displayName}快捷登录" + (bound?.let { "（$it）" } ?: ""),
                            color = palette.primaryText,
                        )
                    }
                }
            }
        }
    }

    // Retry calls confirmEntry again, which clears entryFailureCode and so closes this dialog.
    // Cancel and dismiss only clear the code.
    entryFailureCode?.let { code ->
        AlertDialog(
            onDismissRequest = { entryFailureCode = null },
            title = { Text("登录未完成") },
            text = { Text(AndroidAccountEntryUiContract.loginEntryFailureMessage(code)) },
            confirmButton = {
                TextButton(onClick = { entryFailureAccountId?.let(::confirmEntry) }) { Text("重试") }
            },
            dismissButton = { TextButton(onClick = { entryFailureCode = null }) { Text("取消") } },
        )
    }

    // Shown at most once per entry, because the notice was consumed from storage when this state
    // was first remembered.
    sessionReplacedNotice?.let { notice ->
        AlertDialog(
            onDismissRequest = { sessionReplacedNotice = null },
            title = { Text("已在其他设备登录") },
            text = { Text(notice) },
            confirmButton = { TextButton(onClick = { sessionReplacedNotice = null }) { Text("知道了") } },
        )
    }

    // Restoring hands the ticket to the coordinator; a null bootstrap result is ignored, and any
    // other result goes to onEntered.
    AndroidAccountDeletionCoordinator.pendingLoginRecovery?.let { recovery ->
        AndroidPendingDeletionLoginDialog(recovery) {
            AndroidAccountDeletionCoordinator.cancelPendingDeletionWithTicket(
                context = context,
                repository = authRepository,
                cancelTicket = recovery.cancelTicket,
                hasLocalOkiForAccount = { hasLocalOkiForAccount(it) },
            ) { bootstrap -> bootstrap?.let(onEntered) }
        }
    }
}

/**
 * The 5-minute deletion window found at login: the account can be restored with the ticket, or
 * left to finish.
 */
@Composable
private fun AndroidPendingDeletionLoginDialog(
    recovery: AndroidPendingDeletionLoginRecovery,
    onRestore: () -> Unit,
) {
    // Keyed on recovery, so a new recovery restarts the countdown from its own remainingSeconds.
    var remaining by remember(recovery) { mutableStateOf(recovery.remainingSeconds) }
    // Keyed on remaining, so each decrement relaunches the effect for the next second, stopping at
    // 0.
    LaunchedEffect(recovery, remaining) {
        if (remaining > 0) {
            delay(1_000L)
            remaining -= 1
        }
    }
    // Both dismissing and the second button clear the coordinator's pending recovery, which is
    // what removes this dialog from the entry screen.
    AlertDialog(
        onDismissRequest = { AndroidAccountDeletionCoordinator.clearPendingLoginRecovery() },
        title = { Text("账号注销冷静期") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(recovery.message)
                // Minutes and seconds come from integer division and remainder, so 299 shows as 4
                // and 59.
                Text("剩余 ${remaining / 60} 分 ${remaining % 60} 秒", fontWeight = FontWeight.SemiBold)
                AndroidAccountDeletionCoordinator.statusErrorMessage?.let { Text(it, color = settingsRed) }
            }
        },
        confirmButton = {
            TextButton(onClick = onRestore, enabled = !AndroidAccountDeletionCoordinator.isBusy) { Text("撤回注销") }
        },
        dismissButton = {
            TextButton(onClick = { AndroidAccountDeletionCoordinator.clearPendingLoginRecovery() }) { Text("暂不处理") }
        },
    )
}

/**
 * Binds a phone or email to the signed-in passcode account, with the 60 s code resend. The
 * stored contact is refreshed from the server after a successful bind.
 */
@Composable
fun AndroidBindContactDialog(
    authRepository: DeviceAuthRepository,
    onDismiss: () -> Unit,
    onBound: (String?) -> Unit,
) {
    // The bind dialog starts with an empty code state and contact and does not read the form
    // cache.
    val palette = androidAccountEntryPalette(LocalAndroidAccountIsDark.current)
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    var codeState by remember { mutableStateOf(AndroidVerificationCodeBindingState()) }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // This is the same one-second countdown as on the entry screen, kept for this dialog's own
    // code state.
    LaunchedEffect(codeState.codeCountdown) {
        if (codeState.codeCountdown > 0) {
            delay(1_000L)
            codeState = codeState.tickCountdown()
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("绑定手机号或邮箱") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("绑定后可使用手机号或邮箱登录，通行口令账号将升级为正式账号。", fontSize = 13.sp)
                AndroidAccountEntryField(
                    codeState.contactInput,
                    { codeState = codeState.onContactChanged(it) },
                    "手机号码或电子邮箱",
                    palette,
                    KeyboardType.Email,
                )
                // The code is sent with the "bind" scene, and the confirm button validates against
                // that same scene.
                AndroidVerificationCodeRow(codeState, palette, { codeState = codeState.onCodeInputChanged(it) }) {
                    val evaluation = evaluateUnifiedContact(codeState.contactInput)
                    if (!evaluation.isValid) {
                        message = evaluation.errorMessage
                    } else {
                        authRepository.sendVerificationCode(codeState.contactInput, "bind") { ok, codeId, text ->
                            mainHandler.post {
                                codeState = if (ok) {
                                    codeState.onCodeSentSuccess(evaluation.normalized, "bind", codeId, text)
                                } else {
                                    codeState.onCodeSentFailure(evaluation.normalized, text)
                                }
                            }
                        }
                    }
                }
                AndroidAccountEntryField(password, { password = it }, "设置登录密码（可选）", palette, KeyboardType.Password, secret = true)
                (message ?: codeState.errorMessage ?: codeState.statusMessage)?.let { Text(it, fontSize = 13.sp) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy,
                onClick = {
                    val evaluation = evaluateUnifiedContact(codeState.contactInput)
                    when (val validation = codeState.validateForCodeSubmit(evaluation.normalized, "bind")) {
                        is AndroidCodeSubmitValidation.Invalid -> message = validation.errorMessage
                        is AndroidCodeSubmitValidation.Ready -> {
                            // On success busy is left true and the dialog waits for onBound; only
                            // a failure clears it.
                            busy = true
                            // The code id from validation is sent together with the code, so the
                            // server can match the code that was sent.
                            authRepository.bindContactToCurrentAccount(
                                codeState.contactInput, validation.code, password, Build.MODEL, validation.codeId,
                            ) { ok, text ->
                                if (ok) {
                                    // After a successful bind the contact is fetched again, and
                                    // onBound receives whatever the refresh returns, possibly
                                    // null.
                                    authRepository.refreshUnifiedAccountContact(Build.MODEL) { contact ->
                                        mainHandler.post { onBound(contact) }
                                    }
                                } else {
                                    // A failed bind shows the server text in the dialog's single
                                    // message line.
                                    mainHandler.post {
                                        busy = false
                                        message = text
                                    }
                                }
                            }
                        }
                    }
                },
            ) { Text("绑定") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/**
 * The send button is enabled only at countdown 0, and while the countdown runs its label shows the
 * seconds left.
 */
@Composable
private fun AndroidVerificationCodeRow(
    state: AndroidVerificationCodeBindingState,
    palette: AndroidAccountEntryPalette,
    onCodeChange: (String) -> Unit,
    onSend: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(Modifier.weight(1f)) {
            AndroidAccountEntryField(state.codeInput, onCodeChange, "6 位验证码", palette, KeyboardType.Number)
        }
        TextButton(onClick = onSend, enabled = state.codeCountdown == 0) {
            Text(
                if (state.codeCountdown > 0) "${state.codeCountdown} 秒后重发" else "获取验证码",
                color = if (state.codeCountdown > 0) palette.secondaryText else BrandOrange,
            )
        }
    }
}

/**
 * Every field is single-line and full-width; secret masks the text through
 * PasswordVisualTransformation.
 */
@Composable
private fun AndroidAccountEntryField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    palette: AndroidAccountEntryPalette,
    keyboardType: KeyboardType = KeyboardType.Text,
    secret: Boolean = false,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        modifier = Modifier.fillMaxWidth(),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = palette.primaryText,
            unfocusedTextColor = palette.primaryText,
            focusedBorderColor = BrandOrange,
            unfocusedBorderColor = palette.border,
            focusedLabelColor = BrandOrange,
            unfocusedLabelColor = palette.secondaryText,
        ),
    )
}

/**
 * The selected chip is filled with BrandOrange and shows white text, and the others use the
 * palette surface.
 */
@Composable
private fun AndroidAccountEntryTab(
    label: String,
    selected: Boolean,
    palette: AndroidAccountEntryPalette,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(18.dp))
            .background(if (selected) BrandOrange else palette.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        Text(label, color = if (selected) Color.White else palette.primaryText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * The agreement check with the three legal links, in the order the required message names them.
 */
@Composable
private fun AndroidAccountEntryAgreement(
    agreed: Boolean,
    palette: AndroidAccountEntryPalette,
    onAgreedChange: (Boolean) -> Unit,
) {
    // Tapping the lead text toggles agreement in the same way as the checkbox, and each link opens
    // its url through AndroidComplianceLegalLinks.open.
    val context = LocalContext.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(
            checked = agreed,
            onCheckedChange = onAgreedChange,
            colors = CheckboxDefaults.colors(checkedColor = BrandOrange),
        )
        Column {
            Text("我已阅读并同意", color = palette.secondaryText, fontSize = 12.sp, modifier = Modifier.clickable { onAgreedChange(!agreed) })
            Row {
                AndroidComplianceLegalLinks.items.forEach { link ->
                    Text(
                        link.title,
                        color = BrandOrange,
                        fontSize = 12.sp,
                        modifier = Modifier.clickable { AndroidComplianceLegalLinks.open(context, link.url) },
                    )
                }
            }
        }
    }
}

/**
 * The five colors this screen and its dialogs draw with, for one theme.
 */
internal data class AndroidAccountEntryPalette(
    val background: Color,
    val surface: Color,
    val border: Color,
    val primaryText: Color,
    val secondaryText: Color,
)

/**
 * isDark picks one of two fixed color sets, given in the same order as the palette's fields.
 */
internal fun androidAccountEntryPalette(isDark: Boolean): AndroidAccountEntryPalette =
    if (isDark) {
        AndroidAccountEntryPalette(Color(0xFF0E0C0A), Color(0xFF1E1B18), Color(0xFF3A3531), Color(0xFFF4EEE6), Color(0xFFB5ADA3))
    } else {
        AndroidAccountEntryPalette(Color(0xFFFAF5EE), Color(0xFFEFE7DC), Color(0xFFD8CEC1), Color(0xFF2A241E), Color(0xFF7A7066))
    }

