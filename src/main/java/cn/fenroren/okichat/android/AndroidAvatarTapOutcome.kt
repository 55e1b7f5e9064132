package cn.fenroren.okichat.android

/**
 * Result of one avatar tap event. The renderer payload fields it carries are applied
 * as-is by the caller.
 */
internal sealed interface AndroidAvatarTapOutcome {
    /**
     * Apply [bodyIntent]/[faceMode]/[faceClip] for the next [returnAfterMillis].
     *
     * [mediumHaptic] marks a tap that should also fire a medium haptic (`false` when
     * absent).
     */
    data class Render(
        val bodyIntent: String?,
        val faceMode: RendererFaceMode,
        val faceClip: String?,
        val returnAfterMillis: Long,
        val mediumHaptic: Boolean = false,
    ) : AndroidAvatarTapOutcome

    /** The tap matched nothing; nothing is rendered. */
    data object Ignored : AndroidAvatarTapOutcome

    /** Nothing is rendered yet; the caller waits [delayMillis] for a follow-up tap. */
    data class AwaitDebounce(val delayMillis: Long) : AndroidAvatarTapOutcome
}
