/*
 * Keeps the endpoint addresses for entitlements, quota, grant activation, honeymoon claims and
 * voice usage as compile-time constants, so callers share one definition of each.
 */
package cn.fenroren.okichat.android

object AndroidCompanionQuotaContract {
    const val ENTITLEMENTS_URL = "https://api.companion.example/v1/entitlements"
    const val QUOTA_URL = "https://api.companion.example/v1/quota"
    const val ACTIVATE_GRANT_URL = "https://api.companion.example/v1/entitlements/activate-grant"
    const val CLAIM_HONEYMOON_URL = "https://api.companion.example/v1/entitlements/claim-honeymoon"
    const val VOICE_USAGE_URL = "https://api.companion.example/v1/quota/voice-usage"
}
