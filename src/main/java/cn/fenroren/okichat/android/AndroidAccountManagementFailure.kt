/*
 * Holds an account-management failure and formats it into one diagnostic line. A missing HTTP
 * status prints as "-".
 */
package cn.fenroren.okichat.android

data class AndroidAccountManagementFailure(
    val code: String,
    val httpStatus: Int? = null,
    val requestId: String = "none",
) {
    fun diagnostic(prefix: String): String =
        "$prefix：$code · HTTP ${httpStatus ?: "-"} · 请求 $requestId"
}
