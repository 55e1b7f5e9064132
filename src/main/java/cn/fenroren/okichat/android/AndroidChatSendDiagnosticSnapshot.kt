package cn.fenroren.okichat.android

/**
 * 发送失败时的诊断快照：错误码、traceId 及其尾段、HTTP 状态码和协议码。
 */
data class AndroidChatSendDiagnosticSnapshot(
    val errorCode: String,
    val traceId: String,
    val traceTail: String,
    val httpStatusCode: Int?,
    val protocolCode: String?,
)
