/*
 * Defines how a request is run under a device name, with its result reported once through a
 * completion callback.
 */
package cn.fenroren.okichat.android

import okhttp3.Request

interface AuthenticatedHttpServing {
    fun execute(
        request: Request,
        deviceName: String,
        onComplete: (AuthenticatedHttpOutcome) -> Unit,
    )

    /**
     * The default never calls onLine: it falls back to execute and returns a cancel handle that
     * does nothing. Line delivery and cancellation therefore only work where an implementation
     * overrides this.
     */
    fun executeStream(
        request: Request,
        deviceName: String,
        onLine: (String) -> Unit,
        onComplete: (AuthenticatedHttpOutcome) -> Unit,
    ): AuthenticatedHttpCancellable {
        execute(request, deviceName, onComplete)
        return object : AuthenticatedHttpCancellable {
            override fun cancel() = Unit
        }
    }
}
