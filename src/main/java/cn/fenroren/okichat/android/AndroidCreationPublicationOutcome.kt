package cn.fenroren.okichat.android

/**
 * Closed publication result: either the published account with its release
 * manifest, or the failed phase with a code.
 */
internal sealed interface AndroidCreationPublicationOutcome {
    data class Published(
        val account: AndroidPublishedAccount,
        val releaseManifest: AndroidRestoreManifest,
    ) : AndroidCreationPublicationOutcome

    /**
     * phase and code are free-form strings, not limited to any fixed set here.
     */
    data class Failure(
        val phase: String,
        val code: String,
    ) : AndroidCreationPublicationOutcome
}
