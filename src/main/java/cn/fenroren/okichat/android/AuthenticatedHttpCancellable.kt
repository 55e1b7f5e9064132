/*
 * Declares a single cancel() operation that implementations provide to stop their work.
 */
package cn.fenroren.okichat.android

interface AuthenticatedHttpCancellable {
    fun cancel()
}
