package cn.fenroren.okichat.android

/**
 * Private at top level, so only this file can name these actions.
 */
private enum class AndroidHandoverRetryAction {
    UPLOAD_AND_APPROVE,
    UPLOAD_ONLY,
    APPROVE,
    DECLINE,
    POLL,
}
