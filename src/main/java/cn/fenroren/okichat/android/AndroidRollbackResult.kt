package cn.fenroren.okichat.android

/**
 * Outcome of a rollback operation.
 */
data class AndroidRollbackResult(
    val success: Boolean,
    val packageId: String,
    val releaseId: String,
    val downloadedBytes: Long = 0L,
    val reason: String? = null,
)
