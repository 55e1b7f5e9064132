/*
 * An immutable pairing of a device binding identifier with its display label.
 */
package cn.fenroren.okichat.android

data class AndroidPendingHandover(
    val deviceBindingId: String,
    val deviceLabel: String
)
