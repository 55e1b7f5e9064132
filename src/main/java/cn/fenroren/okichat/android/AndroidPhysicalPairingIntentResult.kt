/*
 * Holds a pairing intent's ids and status, with an optional binding id and claim secret.
 */
package cn.fenroren.okichat.android

internal data class AndroidPhysicalPairingIntentResult(
    val intentId: String,
    val physicalDeviceId: String,
    val status: String,
    val bindingId: String? = null,
    val claimSecret: String? = null,
)
