/*
 * Turns network and lifecycle events into avatar recovery decisions, and leaves the final check to
 * AndroidHomeAvatarRecoveryPolicy. It keeps the last network availability, and whether a pause has
 * happened since the last resume.
 */
package cn.fenroren.okichat.android

class AndroidHomeAvatarRecoveryTracker(initialNetworkAvailable: Boolean = true) {
    private var sawBackgroundPause = false
    private var networkWasAvailable = initialNetworkAvailable

    fun onNetworkCapabilitiesChanged(
        nowAvailable: Boolean,
        isActive: Boolean,
        hasComponents: Boolean,
        isAvatarFailure: Boolean,
        hasFirstFrame: Boolean
    ): Boolean {
        // Only a change from unavailable to available counts. The flag is updated on every call,
        // so repeated available events return false.
        val transitionedToAvailable = !networkWasAvailable && nowAvailable
        networkWasAvailable = nowAvailable
        if (!transitionedToAvailable) return false
        return AndroidHomeAvatarRecoveryPolicy.shouldTriggerRecovery(
            isActive, hasComponents, isAvatarFailure, hasFirstFrame, hasLiveSession = true
        )
    }

    fun onPause() {
        sawBackgroundPause = true
    }

    fun onResume(
        isActive: Boolean,
        hasComponents: Boolean,
        isAvatarFailure: Boolean,
        hasFirstFrame: Boolean,
        hasLiveSession: Boolean = true
    ): Boolean {
        val hadBackgroundPause = sawBackgroundPause
        sawBackgroundPause = false
        // With no pause since the last resume, only an avatar failure can trigger recovery; the
        // pause flag is cleared either way.
        if (!hadBackgroundPause && !isAvatarFailure) return false
        return AndroidHomeAvatarRecoveryPolicy.shouldTriggerRecovery(
            isActive, hasComponents, isAvatarFailure, hasFirstFrame, hasLiveSession
        )
    }
}
