package cn.fenroren.okichat.android

/**
 * A quota the server reported spent during this chat session, with the text shown above the
 * composer until it is dismissed.
 */
internal data class AndroidEntitlementQuotaState(
    val kind: AndroidCompanionExhaustedKind,
    val message: String,
)
