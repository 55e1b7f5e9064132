/*
 * Tells whether a creation recommendation came from a local fallback or from the server.
 */
package cn.fenroren.okichat.android

enum class AndroidCreationRecommendationSource {
    LOCAL_FALLBACK,
    SERVER_AUTHORITATIVE
}
