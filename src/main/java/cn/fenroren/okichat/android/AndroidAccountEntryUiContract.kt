/*
 * Turns auth failure codes and recovery phases into the user-facing Chinese text shown during
 * account login and restore. Login failures go through loginFailureMessage, which
 * loginFailureDiagnostic wraps with phase, code, HTTP status and request ID on separate lines.
 * recoveryCopy builds a title, status and note for each AndroidRecoveryUiPhase. The object holds
 * only an immutable code set, so its functions can be called in any order.
 */
package cn.fenroren.okichat.android

object AndroidAccountEntryUiContract {
    /**
     * Codes that isTerminalAuth reports as terminal; matching is exact and case-sensitive.
     */
    private val terminalAuthCodes = setOf(
        "DEVICE_AUTH_MISSING",
        "DEVICE_BINDING_REVOKED",
        "ACCOUNT_SESSION_REPLACED",
    )

    /**
     * Codes not listed, including the terminal ones, fall to the generic retryable message; the
     * passcode and invite codes share one message.
     */
    fun loginFailureMessage(failure: DeviceAuthOutcome.Failure): String {
        return when (failure.code) {
            "ACCOUNT_MIGRATION_REQUIRED" -> "该账号需要先在原设备打开新版aolinu完成迁移。"
            "ACCOUNT_BINDING_CONFLICT" -> "该通行口令存在账号归属冲突，请联系aolinu处理。"
            "PASSCODE_INVALID", "INVITE_NOT_VERIFIED", "INVALID_INVITE_CODE" -> "通行口令不正确或已失效，请检查后重试。"
            "ACCOUNT_DISABLED" -> "当前账号已停用。"
            "ACCOUNT_ID_INVALID" -> "内部账号ID不匹配，请检查后重试。"
            else -> "登录链路异常，可重试。"
        }
    }

    fun loginFailureDiagnostic(
        failure: DeviceAuthOutcome.Failure,
        phase: String = "account_login",
    ): String {
        // A null httpStatus prints as "none"; e.g. PASSCODE_INVALID with no status yields five
        // lines, the fourth being "HTTP：none", the last the request ID.
        return "${loginFailureMessage(failure)}\n阶段：$phase\n错误编号：${failure.code}\nHTTP：${failure.httpStatus ?: "none"}\n请求：${failure.requestId}"
    }

    fun isTerminalAuth(code: String): Boolean = code in terminalAuthCodes

    /**
     * Appends the raw code to fixed text without mapping it through loginFailureMessage.
     */
    fun loginEntryFailureMessage(code: String): String =
        "登录成功，但账号入口暂不可确认。请重试，不会进入恢复页。\n错误编号：$code"

    /**
     * The when has no else, so every AndroidRecoveryUiPhase value needs its own branch here or the
     * code will not compile.
     */
    fun recoveryCopy(phase: AndroidRecoveryUiPhase, detail: String? = null): AndroidRecoveryUiCopy {
        return when (phase) {
            AndroidRecoveryUiPhase.READING_ACCOUNT -> AndroidRecoveryUiCopy(
                title = "正在同步你的角色资料",
                status = "正在读取账号里的角色资料",
                note = "资料完整后才会进入主页",
            )
            AndroidRecoveryUiPhase.WAITING_CONSENT -> AndroidRecoveryUiCopy(
                title = "正在等待原设备确认",
                status = "请在原设备确认是否本人登录",
                note = "资料完整后才会进入主页",
            )
            AndroidRecoveryUiPhase.WAITING_SOURCE -> AndroidRecoveryUiCopy(
                title = "原设备正在同步资料",
                status = "请保持原手机打开，资料完整后会自动继续",
                note = "资料完整后才会进入主页",
            )
            AndroidRecoveryUiPhase.READING_PROFILES -> AndroidRecoveryUiCopy(
                title = "正在恢复你的角色资料",
                status = "正在核验角色资料",
                note = "资料完整后才会进入主页",
            )
            // Only this phase and FAILED read detail, falling back to fixed text when it is null.
            AndroidRecoveryUiPhase.PREPARING_RESOURCES -> AndroidRecoveryUiCopy(
                title = "正在恢复你的角色资料",
                status = detail ?: "正在准备常用角色 3D 形象",
                note = "3D 资源完整后才会进入主页",
            )
            // Shares the 3D-resource note with PREPARING_RESOURCES; every other phase uses the
            // generic note.
            AndroidRecoveryUiPhase.WAITING_FIRST_FRAME -> AndroidRecoveryUiCopy(
                title = "正在恢复你的角色资料",
                status = "正在确认3D形象",
                note = "3D 资源完整后才会进入主页",
            )
            AndroidRecoveryUiPhase.ACTIVATING -> AndroidRecoveryUiCopy(
                title = "正在恢复你的角色资料",
                status = "正在完成设备接管",
                note = "资料完整后才会进入主页",
            )
            AndroidRecoveryUiPhase.PUBLISHING -> AndroidRecoveryUiCopy(
                title = "正在恢复你的角色资料",
                status = "角色资料已恢复",
                note = "资料完整后才会进入主页",
            )
            AndroidRecoveryUiPhase.FAILED -> AndroidRecoveryUiCopy(
                title = "恢复没有完成",
                status = detail ?: "恢复没有完成",
                note = "资料完整后才会进入主页",
            )
        }
    }
}
