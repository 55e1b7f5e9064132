/*
 * Runs the system biometric prompt for quick login and reports a single success or failure with a
 * localized message through a callback. authenticate first checks the API level and the status
 * from canAuthenticate, then shows a biometric-only prompt. On lockout, whether found before the
 * prompt or reported by it, it hands over to authenticateWithDeviceCredentialFallback, which also
 * accepts the device screen lock. availableKind supplies the hardware label that is built into
 * every message. isLockoutStatus treats any unrecognised status as a lockout.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import java.util.concurrent.atomic.AtomicBoolean

/**
 * System biometric prompt for login quick-unlock.
 * Biometric samples stay in the OS; only success/failure callbacks are received.
 */
object AndroidBiometricQuickLogin {
    /** Best-effort hardware label for copy; does not imply enrollment or permission. */
    fun availableKind(context: Context): AndroidBiometricKind {
        // BiometricPrompt and the main executor need API 28, so older systems report no hardware.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return AndroidBiometricKind.NONE
        val pm = context.packageManager
        // On Q and later, not-enrolled and lockout statuses still count as hardware present, so
        // the label describes the hardware rather than the enrollment state; on P only the
        // fingerprint feature flag is checked.
        val baseOk =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val mgr = context.getSystemService(BiometricManager::class.java) ?: return AndroidBiometricKind.NONE
                val status =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // R and later ask about weak biometrics specifically; Q only has the
                        // deprecated overload with no arguments.
                        mgr.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                    } else {
                        @Suppress("DEPRECATION")
                        mgr.canAuthenticate()
                    }
                // For example, a fingerprint phone with nothing enrolled returns NONE_ENROLLED,
                // baseOk is true, and the result is FINGERPRINT.
                status == BiometricManager.BIOMETRIC_SUCCESS ||
                    isLockoutStatus(status) ||
                    status == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED
            } else {
                pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)
            }
        if (!baseOk) return AndroidBiometricKind.NONE
        // The face feature flag is only queried on Q and later.
        val face =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                pm.hasSystemFeature(PackageManager.FEATURE_FACE)
        val fp = pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)
        // Both features give the combined kind; neither flag with baseOk true also falls back to
        // BIOMETRIC.
        return when {
            face && fp -> AndroidBiometricKind.BIOMETRIC
            face -> AndroidBiometricKind.FACE
            fp -> AndroidBiometricKind.FINGERPRINT
            else -> AndroidBiometricKind.BIOMETRIC
        }
    }

    /**
     * Unlike availableKind, NONE_ENROLLED gives false here, while a lockout status counts as
     * enrolled.
     */
    fun isEnrolled(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // On P there is no BiometricManager, so fingerprint hardware alone is taken as
            // enrolled; below P the result is false.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                context.packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)
        }
        val mgr = context.getSystemService(BiometricManager::class.java) ?: return false
        val status =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                mgr.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
            } else {
                @Suppress("DEPRECATION")
                mgr.canAuthenticate()
            }
        return status == BiometricManager.BIOMETRIC_SUCCESS || isLockoutStatus(status)
    }

    /**
     * When a prompt is shown, onResult fires at most once and runs on the main executor; early
     * failures are reported synchronously on the caller's thread.
     */
    fun authenticate(
        context: Context,
        title: String,
        subtitle: String,
        negativeButtonText: String = "使用账号密码",
        onResult: (success: Boolean, message: String?) -> Unit,
    ) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            onResult(false, "当前系统版本暂不支持生物识别快捷登录。")
            return
        }
        // Computed once and reused in every message, including those from the fallback.
        val kindLabel = availableKind(context).displayName
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val mgr = context.getSystemService(BiometricManager::class.java)
            // A missing manager is mapped to NO_HARDWARE so it takes the unsupported branch below.
            val canAuth =
                if (mgr == null) {
                    BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    mgr.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                } else {
                    @Suppress("DEPRECATION")
                    mgr.canAuthenticate()
                }
            // Success, SECURITY_UPDATE_REQUIRED and lockout-like statuses fall through this when.
            when (canAuth) {
                BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                    onResult(false, "请先在系统“设置”中录入${kindLabel}后再开启快捷登录。")
                    return
                }
                BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE,
                BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE,
                -> {
                    onResult(false, "当前设备暂不支持${kindLabel}，或未允许 aolinu 使用生物识别权限。")
                    return
                }
            }
            // A device already locked out skips the biometric-only prompt and goes straight to the
            // prompt that also allows the screen lock.
            if (isLockoutStatus(canAuth)) {
                authenticateWithDeviceCredentialFallback(
                    context = context,
                    title = title,
                    subtitle = subtitle,
                    kindLabel = kindLabel,
                    onResult = onResult,
                )
                return
            }
        }
        // The negative button and the callback can both react to one prompt; the first to set this
        // flag wins and the other is ignored.
        val settled = AtomicBoolean(false)
        val executor = context.mainExecutor
        val promptBuilder =
            BiometricPrompt.Builder(context)
                .setTitle(title)
                .setSubtitle(subtitle)
                .setNegativeButton(
                    negativeButtonText,
                    executor,
                ) { _, _ ->
                    if (settled.compareAndSet(false, true)) {
                        // A tap on the negative button reports a cancel message directly, without
                        // an error code.
                        onResult(false, "已取消${kindLabel}验证，可重试或改用密码登录。")
                    }
                }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Face unlock can succeed without an extra confirm tap; this setter exists only from
            // Q.
            promptBuilder.setConfirmationRequired(false)
        }
        // A new CancellationSignal is created here and not kept, so nothing in this object can
        // cancel the prompt later.
        promptBuilder.build().authenticate(
            CancellationSignal(),
            executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    if (settled.compareAndSet(false, true)) onResult(true, null)
                }

                override fun onAuthenticationError(
                    errorCode: Int,
                    errString: CharSequence?,
                ) {
                    // The flag is claimed before branching, so any later negative-button tap is
                    // ignored even when the fallback takes over.
                    if (!settled.compareAndSet(false, true)) return
                    // A temporary or permanent lockout during the prompt opens the credential
                    // prompt, which has its own settled flag; below Q the mapped lockout message
                    // is reported instead.
                    if (isLockoutErrorCode(errorCode) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        authenticateWithDeviceCredentialFallback(
                            context = context,
                            title = title,
                            subtitle = subtitle,
                            kindLabel = kindLabel,
                            onResult = onResult,
                        )
                        return
                    }
                    onResult(false, localizedErrorMessage(errorCode, errString, kindLabel))
                }

                override fun onAuthenticationFailed() {
                    // Non-terminal; the prompt stays open for the user to retry.
                }
            },
        )
    }

    /**
     * Shows a prompt that accepts either weak biometrics or the device screen lock; no negative
     * button is set, so a cancel reaches onAuthenticationError and maps to the cancel message.
     */
    internal fun authenticateWithDeviceCredentialFallback(
        context: Context,
        title: String,
        subtitle: String,
        kindLabel: String,
        onResult: (success: Boolean, message: String?) -> Unit,
    ) {
        // Without device-credential support, the only way forward is password login, so it fails
        // at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            onResult(false, "${kindLabel}验证失败次数过多，请使用账号密码登录。")
            return
        }
        val settled = AtomicBoolean(false)
        val executor = context.mainExecutor
        val promptBuilder =
            BiometricPrompt.Builder(context)
                .setTitle(title)
                .setSubtitle(subtitle)
        // R and later combine authenticator flags; Q uses the deprecated boolean setter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            promptBuilder.setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_WEAK or
                    BiometricManager.Authenticators.DEVICE_CREDENTIAL,
            )
        } else {
            @Suppress("DEPRECATION")
            promptBuilder.setDeviceCredentialAllowed(true)
        }
        promptBuilder.build().authenticate(
            CancellationSignal(),
            executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    if (settled.compareAndSet(false, true)) onResult(true, null)
                }

                override fun onAuthenticationError(
                    errorCode: Int,
                    errString: CharSequence?,
                ) {
                    if (!settled.compareAndSet(false, true)) return
                    // Errors here end the flow with no further fallback; a lockout code maps to
                    // the message asking the user to unlock with the screen password.
                    onResult(false, localizedErrorMessage(errorCode, errString, kindLabel))
                }
            },
        )
    }

    /** Any status other than the known success/enrollment/hardware ones counts as a lockout. */
    private fun isLockoutStatus(status: Int): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            status != BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED &&
            status != BiometricManager.BIOMETRIC_SUCCESS &&
            status != BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED &&
            status != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE &&
            status != BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE

    /**
     * Both temporary and permanent lockouts trigger the credential fallback in authenticate.
     */
    private fun isLockoutErrorCode(errorCode: Int): Boolean =
        errorCode == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT ||
            errorCode == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT

    /**
     * Known codes map to fixed messages that include kindLabel; other codes use the system's
     * errString, and a null or blank one, such as " ", gives the generic retry message.
     */
    private fun localizedErrorMessage(
        errorCode: Int,
        errString: CharSequence?,
        kindLabel: String,
    ): String =
        when (errorCode) {
            BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT,
            BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT,
            -> "${kindLabel}验证失败次数过多，请先输入设备锁屏密码解锁。"
            BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT,
            -> "当前设备暂不支持${kindLabel}，或未允许 aolinu 使用生物识别权限。"
            BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE,
            -> "当前设备暂不支持${kindLabel}，或未允许 aolinu 使用生物识别权限。"
            BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED,
            BiometricPrompt.BIOMETRIC_ERROR_CANCELED,
            -> "已取消${kindLabel}验证，可重试或改用密码登录。"
            BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS,
            -> "请先在系统“设置”中录入${kindLabel}后再开启快捷登录。"
            // Asks for both a screen lock and the biometric kind, since the credential prompt
            // relies on a screen lock.
            BiometricPrompt.BIOMETRIC_ERROR_NO_DEVICE_CREDENTIAL,
            -> "请先为本机设置锁屏密码与${kindLabel}后再开启。"
            else -> errString?.toString()?.takeIf(String::isNotBlank) ?: "${kindLabel}验证未通过，请重试。"
        }
}
