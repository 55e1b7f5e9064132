/*
 * Exposes a call to the receiver's confirmPresentedUpdate as a no-argument function.
 */
package cn.fenroren.okichat.android

internal class ConfirmPresentedUpdateRef(
    private val receiver: AndroidAppReleaseCenter,
) : () -> Unit {
    override fun invoke() {
        receiver.confirmPresentedUpdate()
    }
}
