/*
 * Keeps per-message send diagnostics in a shared concurrent map, keyed by the trimmed, lowercased
 * client message id. `prepare` fixes a trace id before sending, and the two `record*Failure`
 * methods add HTTP or transport facts to that entry. `resolve` merges a stored record with the
 * caller's error code into a snapshot. `userFacingErrorMessage` and `captureFinalFailure` both
 * build on that snapshot. Blank or null ids are never stored, so they resolve from the code alone.
 */
package cn.fenroren.okichat.android

import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Android-only diagnostic metadata for uncertain send failures.
 *
 * It records only bounded transport facts such as clientMessageId, HTTP status,
 * and the non-secret trace id returned by the backend. It never stores message
 * text, secrets, cookies, tokens, or raw response bodies.
 */
object AndroidChatSendDiagnosticStore {
    /**
     * The map is shared by all callers and is wiped entirely by `prepare` once it holds more than
     * 128 entries, so an older record can vanish before `resolve` reads it.
     */
    private val records = ConcurrentHashMap<String, Record>()

    /**
     * The fields are mutable because the failure recorders update an existing record in place
     * before putting it back.
     */
    private data class Record(
        var traceId: String,
        var httpStatusCode: Int? = null,
        var protocolCode: String? = null,
    )

    private fun normalizedKey(clientMessageId: String?): String =
        clientMessageId?.trim()?.lowercase().orEmpty()

    /**
     * Derives a trace id from the hex characters of the id. For example,
     * "123e4567-e89b-12d3-a456-426614174000" keeps 32 hex characters and gives
     * "trc_a456426614174000". Ids with fewer than 16 hex characters get a random id instead, which
     * differs on every call.
     */
    fun traceIdForClientMessageId(clientMessageId: String?): String {
        val hex = normalizedKey(clientMessageId)
            .replace("-", "")
            .filter { it in '0'..'9' || it in 'a'..'f' }
        return if (hex.length >= 16) {
            "trc_${hex.takeLast(16)}"
        } else {
            val random = UUID.randomUUID().toString().replace("-", "").lowercase()
            "trc_${random.take(16)}"
        }
    }

    /**
     * Takes the last six letters or digits after the prefix, so "trc_a456426614174000" gives
     * "174000". Shorter input is right-padded with zeros, so "ab" gives "ab0000".
     */
    fun traceTailFromTraceId(traceId: String): String {
        val alphaNum = traceId.trim().lowercase()
            .removePrefix("trc_")
            .filter { it.isLetterOrDigit() }
        return if (alphaNum.length >= 6) {
            alphaNum.takeLast(6)
        } else {
            alphaNum.padEnd(6, '0')
        }
    }

    fun prepare(clientMessageId: String?): String {
        val key = normalizedKey(clientMessageId)
        val expectedTraceId = traceIdForClientMessageId(clientMessageId)
        if (key.isEmpty()) return expectedTraceId
        // Clearing happens before the insert, so the map can grow to 129 entries before the next
        // `prepare` empties it.
        if (records.size > 128) records.clear()
        val existing = records[key]
        val traceId = existing?.traceId ?: expectedTraceId
        // A fresh `Record` keeps a previously assigned trace id but drops any earlier status and
        // protocol code.
        records[key] = Record(traceId = traceId)
        return traceId
    }

    fun recordHttpFailure(
        clientMessageId: String?,
        statusCode: Int,
        protocolCode: String?,
        responseTraceId: String?,
    ) {
        val key = normalizedKey(clientMessageId)
        if (key.isEmpty()) return
        val record = records[key] ?: Record(traceId = traceIdForClientMessageId(clientMessageId))
        // A non-blank trace id from the server replaces the locally derived one.
        responseTraceId?.trim()?.takeIf { it.isNotEmpty() }?.let { record.traceId = it }
        record.httpStatusCode = statusCode
        record.protocolCode = protocolCode
        records[key] = record
    }

    fun recordTransportFailure(clientMessageId: String?, protocolCode: String) {
        val key = normalizedKey(clientMessageId)
        if (key.isEmpty()) return
        val record = records[key] ?: Record(traceId = traceIdForClientMessageId(clientMessageId))
        // The status is cleared so a later `resolve` does not keep a stale HTTP status from an
        // earlier attempt.
        record.httpStatusCode = null
        record.protocolCode = protocolCode
        records[key] = record
    }

    fun resolve(
        code: String,
        clientMessageId: String?,
        isOfflineNetwork: Boolean = false,
    ): AndroidChatSendDiagnosticSnapshot {
        val key = normalizedKey(clientMessageId)
        val record = if (key.isEmpty()) null else records[key]
        val traceId = record?.traceId ?: traceIdForClientMessageId(clientMessageId)
        val traceTail = traceTailFromTraceId(traceId)
        // With no stored status, a code such as "CHAT_HTTP_503" is parsed to 503. Other codes give
        // null.
        val statusCode = record?.httpStatusCode ?: code.removePrefix("CHAT_HTTP_").toIntOrNull()
        val detectedCode = record?.protocolCode ?: code
        val errorCode = classifyErrorCode(detectedCode, statusCode, isOfflineNetwork)
        return AndroidChatSendDiagnosticSnapshot(
            errorCode = errorCode,
            traceId = traceId,
            traceTail = traceTail,
            httpStatusCode = statusCode,
            protocolCode = detectedCode,
        )
    }

    fun classifyErrorCode(
        code: String,
        httpStatusCode: Int?,
        isOfflineNetwork: Boolean = false,
    ): String = when {
        code == "VOICE_QUOTA_EXCEEDED" || code == "QUOTA_EXCEEDED" -> "QUOTA_EXCEEDED"
        // Any known HTTP status decides the result before the protocol code is looked at. 408 is
        // grouped with 504, and other 4xx and 5xx statuses fall back to E400 and E500.
        httpStatusCode != null -> when (httpStatusCode) {
            400 -> "E400"
            401 -> "E401"
            403 -> "E403"
            409 -> "E409"
            410 -> "E410"
            413 -> "E413"
            415 -> "E415"
            422 -> "E422"
            429 -> "E429"
            502 -> "E502"
            503 -> "E503"
            504, 408 -> "E504"
            else -> when (httpStatusCode) {
                in 500..599 -> "E500"
                in 400..499 -> "E400"
                else -> "E500"
            }
        }
        code == "CHAT_TIMEOUT" || code == "AUTHENTICATED_HTTP_TIMEOUT" -> "E002"
        code == "CHAT_TRANSPORT" || code == "CHAT_ATTACHMENT_NOT_UPLOADED" ||
            code == "AUTHENTICATED_HTTP_TRANSPORT" || code == "MEDIA_UPLOADER_UNAVAILABLE" ->
            if (isOfflineNetwork) "E001" else "E002"
        code == "CHAT_RESPONSE_INVALID" -> "E502"
        code == "QUOTA_EXCEEDED" -> "QUOTA_EXCEEDED"
        code in setOf(
            "UNAUTHORIZED",
            "DEVICE_BINDING_REVOKED",
            "ACCOUNT_SESSION_REPLACED",
            "DEVICE_AUTH_MISSING",
        ) -> "E401"
        code == "RESOURCE_OWNERSHIP_FORBIDDEN" -> "E403"
        code == "RATE_LIMITED" -> "E429"
        code == "VOICE_QUOTA_EXCEEDED" -> "QUOTA_EXCEEDED"
        else -> "E500"
    }

    fun userFacingErrorMessage(
        code: String,
        clientMessageId: String?,
        hasImage: Boolean = false,
        hasFile: Boolean = false,
        isOfflineNetwork: Boolean = false,
    ): String {
        val snapshot = resolve(code, clientMessageId, isOfflineNetwork)
        val codeTail = "（${snapshot.errorCode}·${snapshot.traceTail}）"
        val baseText = when {
            // Attachment upload codes with an image or file get a specific text. Without either,
            // the message falls through to the error-code table.
            code == "CHAT_ATTACHMENT_NOT_UPLOADED" || code == "MEDIA_UPLOADER_UNAVAILABLE" -> when {
                hasImage -> "这张图还没上传好，我暂时看不到内容。你重新选一次图片，我再认真看。"
                hasFile -> "这个文件还没上传好，我暂时读不到内容。你重新选一次文件，我再认真看。"
                else -> null
            }
            else -> null
        } ?: when (snapshot.errorCode) {
            // The quota message is shown without the error code tail.
            "QUOTA_EXCEEDED" -> return "今天的免费额度刚好用完啦，可以点下方横幅继续体验哦～"
            "E001" -> "当前网络连接异常，暂时无法完成这条消息的发送。请恢复网络后重试。"
            "E002" -> "当前网络不太稳定，消息暂未送达，请稍后重试。"
            "E401", "E403" -> "当前账号登录凭证已过期或待恢复，请重新登录后再试。"
            "E400", "E422" -> "这条消息暂时无法处理，请修改或重试。"
            "E409", "E410" -> "这条消息状态同步未完成，请重试。"
            "E413", "E415" -> "附件过大或格式暂不支持，请调整后再试。"
            "E429" -> "因使用人数过多网络繁忙，请稍后再尝试。"
            "E500", "E503" -> "服务暂时开小差了，暂时无法获取回复，请稍后重试。"
            "E502" -> "回复生成服务暂时繁忙，请稍后重试。"
            "E504" -> when {
                hasImage -> "等待图片处理结果超时，暂时无法获取回复，请稍后重试。"
                hasFile -> "等待文件处理结果超时，暂时无法获取回复，请稍后重试。"
                else -> "等待回复超时，暂时无法获取这条消息的回复，请稍后重试。"
            }
            else -> "这条消息暂时未能完成，尚未收到回复，请重试。"
        }
        // The tail looks like "（E504·174000）", tying the text shown to the user to the captured
        // trace.
        return "$baseText$codeTail"
    }

    fun captureFinalFailure(
        code: String,
        clientMessageId: String?,
        profileId: String,
        conversationId: String,
        retryCount: Int = 0,
        isOfflineNetwork: Boolean = false,
    ) {
        // This resolves the same snapshot as the user message, so the reported error code and
        // trace tail match what the user saw, for example "[E504·174000] CHAT_TIMEOUT". Null ids,
        // statuses and codes are sent as empty strings.
        val snapshot = resolve(code, clientMessageId, isOfflineNetwork)
        AndroidObservability.captureError(
            errorType = "chat_send_failed_${snapshot.errorCode}",
            message = "[${snapshot.errorCode}·${snapshot.traceTail}] $code",
            extra = mapOf(
                "error_code" to snapshot.errorCode,
                "trace_id" to snapshot.traceId,
                "trace_tail" to snapshot.traceTail,
                "client_message_id" to (clientMessageId ?: ""),
                "profile_id" to profileId,
                "conversation_id" to conversationId,
                "retry_count" to retryCount.toString(),
                "http_status" to (snapshot.httpStatusCode?.toString() ?: ""),
                "protocol_code" to (snapshot.protocolCode ?: ""),
            ),
        )
    }
}
