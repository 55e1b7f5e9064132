/*
 * Turns renderer event JSON into an immutable event and gives a short status line for display.
 * fromJson never throws: any failure while parsing becomes an "error" event naming the exception
 * class. Absent or empty optional fields come out as null.
 */
package cn.fenroren.okichat.android

import org.json.JSONObject

data class RendererEvent(
    val type: String,
    val animationCount: Int,
    val activeAnimation: String?,
    val detail: String?,
    val commandSequence: Long? = null,
    val bodyIntent: String? = null,
    val faceClip: String? = null,
    val animationFrame: Double? = null,
    val renderedModelFrames: Int? = null,
) {
    /**
     * "loading" and any unknown type fall to the else branch, and an error without detail shows
     * "unknown".
     */
    val summary: String
        get() = when (type) {
            "loaded" -> "$animationCount animations · 首帧待确认"
            "firstFrame", "stabilized" -> "$animationCount animations · ${activeAnimation ?: "静态"}"
            "error" -> "失败 · ${detail ?: "unknown"}"
            else -> "加载中"
        }

    companion object {
        fun loading(): RendererEvent =
            RendererEvent(
                type = "loading",
                animationCount = 0,
                activeAnimation = null,
                detail = null,
            )

        /** A renderer failure, as the host reports a main-frame load error. */
        fun error(detail: String): RendererEvent =
            RendererEvent(
                type = "error",
                animationCount = 0,
                activeAnimation = null,
                detail = detail,
            )

        fun fromJson(payload: String): RendererEvent =
            try {
                // A malformed payload throws here and is handled by the catch below.
                val json = JSONObject(payload)
                // optString returns "" and optLong returns 0 for missing keys, and optDouble
                // returns NaN. The takeIf filters turn each of these into null, so the field is
                // null rather than a placeholder value.
                RendererEvent(
                    type = json.optString("type", "unknown"),
                    animationCount = json.optInt("animationCount", 0),
                    activeAnimation = json.optString("activeAnimation")
                        .takeIf { it.isNotBlank() },
                    detail = json.optString("detail")
                        .takeIf { it.isNotBlank() },
                    commandSequence = json.optLong("commandSequence")
                        .takeIf { it > 0 },
                    bodyIntent = json.optString("bodyIntent")
                        .takeIf { it.isNotBlank() },
                    faceClip = json.optString("faceClip")
                        .takeIf { it.isNotBlank() },
                    animationFrame = json.optDouble("animationFrame")
                        .takeIf(Double::isFinite),
                    renderedModelFrames = json.optInt("renderedModelFrames", 0)
                        .takeIf { it > 0 },
                )
            } catch (error: Throwable) {
                // Every Throwable is caught, so a parse failure gives a detail such as
                // "bridge:JSONException".
                RendererEvent(
                    type = "error",
                    animationCount = 0,
                    activeAnimation = null,
                    detail = "bridge:${error.javaClass.simpleName}",
                )
            }
    }
}
