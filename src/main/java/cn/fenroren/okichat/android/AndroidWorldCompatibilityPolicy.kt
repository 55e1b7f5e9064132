/*
 * Fixed policy for the server's visual requests: need_frame is the only type accepted, and the
 * ambient and temporal frame types are listed as unsupported.
 */
package cn.fenroren.okichat.android

internal object AndroidWorldCompatibilityPolicy {
    val mode: AndroidWorldVisualMode = AndroidWorldVisualMode.CLASSIC_NEED_FRAME

    val advertisedCapabilities: Set<String> = setOf(
        "vision_session_v1",
    )

    val acceptedServerRequests: Set<String> = setOf(
        "need_frame",
    )

    val unsupportedServerRequests: Set<String> = setOf(
        "need_ambient_frame",
        "need_temporal_visual_frame",
    )

    /**
     * Checks only the accepted set, so every type outside it returns false, whether it is listed
     * as unsupported or not.
     */
    fun acceptsServerRequest(type: String): Boolean = type in acceptedServerRequests
}
