/*
 * Exposes a call to the receiver's cancelPresentedUpdate as a no-argument function.
 */
package cn.fenroren.okichat.android

internal class CancelPresentedUpdateRef(
    private val receiver: AndroidAppReleaseCenter,
) : () -> Unit {
    override fun invoke() {
        receiver.cancelPresentedUpdate()
    }
}
