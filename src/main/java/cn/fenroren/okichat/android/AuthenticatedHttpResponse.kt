/*
 * Holds a finished response's status code, headers and raw body bytes; any 2xx status counts as
 * success.
 */
package cn.fenroren.okichat.android

import okhttp3.Headers

data class AuthenticatedHttpResponse(
    val code: Int,
    val headers: Headers,
    val body: ByteArray,
) {
    val isSuccessful: Boolean
        get() = code in 200..299
}
