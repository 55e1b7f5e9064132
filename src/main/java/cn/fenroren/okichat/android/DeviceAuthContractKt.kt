/*
 * Validates and normalizes device sign-in input and server replies. Each helper trims its input
 * and returns a canonical value, null, or a fixed fallback instead of throwing.
 * evaluateUnifiedContact sorts contact text into an email or a Chinese mobile number and carries a
 * user-facing message when neither fits.
 */
@file:JvmName("DeviceAuthContractKt")

package cn.fenroren.okichat.android

import org.json.JSONObject

/**
 * Null, blank, over 8 characters or any non-alphanumeric character yields null; isLetterOrDigit
 * also admits non-ASCII letters.
 */
internal fun normalizeInviteCode(value: String?): String? =
    value?.trim().orEmpty().takeIf { it.isNotEmpty() && it.length <= 8 && it.all(Char::isLetterOrDigit) }

internal fun normalizeAccountId(value: String?): String? {
    // Uppercasing and dropping dashes turns "abcd-efgh" into "ABCDEFGH" before the checks.
    val normalized = value?.trim()?.uppercase()?.replace("-", "").orEmpty()
    // The alphabet lacks I, O, 0 and 1, so any id containing them is rejected.
    val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".toSet()
    return normalized.takeIf { it.length == 8 && it.all(alphabet::contains) }
}

internal fun sanitizeFailureCode(value: String?, fallback: String = "DEVICE_AUTH_REQUEST_FAILED"): String {
    val normalized = value?.trim()?.uppercase().orEmpty()
    // Lowercase codes pass after uppercasing; spaces, dots or more than 96 characters give the
    // fallback.
    return normalized.takeIf { it.matches(Regex("^[A-Z0-9_-]{1,96}$")) } ?: fallback
}

internal fun sanitizeRequestId(value: String?): String {
    val normalized = value?.trim().orEmpty()
    // Case is kept here, and any invalid or empty id becomes the literal "none".
    return normalized.takeIf { it.matches(Regex("^[A-Za-z0-9._:-]{1,128}$")) } ?: "none"
}

internal fun extractProtocolFailureCode(jsonText: String): String? = runCatching {
    val root = JSONObject(jsonText)
    // An "error" object without a code gives "", which is then dropped as blank; invalid JSON also
    // yields null through runCatching.
    val nested = root.optJSONObject("error")?.optString("code")
    (nested ?: root.optString("error")).takeIf(String::isNotBlank)?.let { sanitizeFailureCode(it) }
}.getOrNull()

private val UNIFIED_EMAIL_REGEX =
    Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]{2,}$")

private val UNIFIED_CN_PHONE_REGEX =
    Regex("^1[3-9]\\d{9}$")

internal fun evaluateUnifiedContact(raw: String): UnifiedContactEvaluation {
    val candidate = raw.trim()
    if (candidate.isEmpty()) {
        return UnifiedContactEvaluation(
            isValid = false,
            isPhone = false,
            normalized = "",
            errorMessage = "请输入手机号码或电子邮箱地址。"
        )
    }

    if (candidate.contains('@')) {
        val normalized = candidate.lowercase()
        // Any '@' routes here, so "a@b" fails as an email without trying the phone rules.
        val valid = normalized.matches(UNIFIED_EMAIL_REGEX) && normalized.length <= 160
        return UnifiedContactEvaluation(
            isValid = valid,
            isPhone = false,
            normalized = if (valid) normalized else "",
            errorMessage = if (valid) null else "请输入有效的电子邮箱地址。"
        )
    }

    // "+86 138-0013-8000" loses its separators and "+86", leaving "13800138000", which matches the
    // mobile pattern.
    val normalizedPhone = candidate
        .replace(" ", "")
        .replace("-", "")
        .replace("(", "")
        .replace(")", "")
        .let { value ->
            when {
                value.startsWith("+86") -> value.drop(3)
                // A bare "86" is dropped only when 11 digits follow.
                value.startsWith("86") && value.length == 13 -> value.drop(2)
                else -> value
            }
        }

    if (normalizedPhone.matches(UNIFIED_CN_PHONE_REGEX)) {
        return UnifiedContactEvaluation(
            isValid = true,
            isPhone = true,
            normalized = normalizedPhone,
            errorMessage = null
        )
    }

    return UnifiedContactEvaluation(
        isValid = false,
        isPhone = false,
        normalized = "",
        errorMessage = "请输入有效的 11 位手机号码或电子邮箱地址。"
    )
}
