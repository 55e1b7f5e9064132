/*
 * Describes a failed upload step and formats it as a multi-line diagnostic; only two conflict
 * codes are non-retryable.
 */
package cn.fenroren.okichat.android

data class AndroidHandoverUploadFailure(
    val phase: String,
    val code: String,
    val httpStatus: Int? = null,
    val requestId: String = "none"
) {
    val retryable: Boolean
        get() = code !in setOf(
            "OKI_RESTORE_SNAPSHOT_REVISION_CONFLICT",
            "OKI_PROFILE_ALIAS_DATA_CONFLICT"
        )

    /**
     * The HTTP line is left out when no status is known.
     */
    fun diagnostic(): String = buildList {
        add("错误码：$code")
        add("阶段：$phase")
        httpStatus?.let { add("HTTP：$it") }
        add("请求：$requestId")
    }.joinToString("\n")
}
