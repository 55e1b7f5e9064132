/*
 * Gives the app one fixed default flag set. Remote flag fetching stays off unless both the
 * endpoint and the credential are set.
 */
package cn.fenroren.okichat.android

object AndroidStableClientPolicy {
    const val APPLE_SOURCE_SHA = "c946b83f3bde4c1bd365926296dda53e25790b6d"

    val remoteFeatureFlagEndpoint: String? = null
    val remoteFeatureFlagCredential: String? = null

    /**
     * A blank string counts as unset, just like null.
     */
    val shouldFetchRemoteFeatureFlags: Boolean
        get() = !remoteFeatureFlagEndpoint.isNullOrBlank() && !remoteFeatureFlagCredential.isNullOrBlank()

    val featureFlags = AndroidStableClientFeatureFlags()
}
