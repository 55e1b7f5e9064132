package cn.fenroren.okichat.android

/**
 * The step a failed handover retries.
 */
internal enum class AndroidHandoverRetryAction {
    UPLOAD_AND_APPROVE,
    UPLOAD_ONLY,
    APPROVE,
    DECLINE,
    POLL,
}
