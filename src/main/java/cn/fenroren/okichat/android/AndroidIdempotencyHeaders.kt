/*
 * Returns the request unchanged unless it is a POST without the header, is not a prewarm, and
 * targets one of the listed costly paths. It is called first by the correlation interceptor in
 * AndroidHttpClientFactory.
 */
package cn.fenroren.okichat.android

import java.util.UUID
import okhttp3.Request

/**
 * Adds a random idempotency key to high-cost POST requests that do not carry one yet.
 */
object AndroidIdempotencyHeaders {
    const val HEADER_NAME = "X-Idempotency-Key"

    fun ensureIfHighCostWrite(request: Request): Request {
        if (!request.method.equals("POST", ignoreCase = true)) return request
        if (!request.header(HEADER_NAME).isNullOrBlank()) return request
        // Matching uses the encoded path, so percent-encoded segments are compared in their
        // encoded form.
        val path = request.url.encodedPath
        // Prewarm requests never get a key
        if (path == "/v1/chat/prewarm" || request.url.queryParameter("prewarm") == "1") return request
        val highCost = path == "/v1/chat" ||
            path == "/v1/image-worker" ||
            path == "/v1/image-worker/submit" ||
            path == "/v1/image-generations" ||
            path == "/v1/music/jobs" ||
            path == "/v1/little-world/container/ai-complete" ||
            path == "/v1/little-world/companion/react" ||
            path == "/v1/little-world/dialect/synthesize" ||
            path == "/v1/oki/creation-coach" ||
            path == "/v1/oki/creation-recommendation" ||
            path.startsWith("/v1/voice/sessions/")
        if (!highCost) return request
        // A request already carrying a key returned earlier, so once a key is set it is never
        // replaced.
        return request.newBuilder()
            .header(HEADER_NAME, UUID.randomUUID().toString().lowercase())
            .build()
    }
}
