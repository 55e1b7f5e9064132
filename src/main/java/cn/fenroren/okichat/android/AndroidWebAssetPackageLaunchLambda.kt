/*
 * Wraps a set of Compose permission launchers and shared state into a function object taking a
 * Context, a permission id and a level key, so it can be passed wherever such a lambda is
 * expected. Each call forwards the captured launchers and state, together with the per-call
 * arguments, to handlePackageWebViewLauncherResult.
 */
package cn.fenroren.okichat.android

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState

class AndroidWebAssetPackageLaunchLambda(
    private val scope: BoxScope,
    private val audioPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val miniGameFocusPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val miniGamePermissionRequesting: MutableState<Boolean>,
    private val geolocationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val miniGameFocusPermissionIds: MutableState<List<String>>
) : (Context, String, String) -> Unit {
    /**
     * This class keeps no state of its own. The MutableState fields belong to the composition that
     * built it, so any write to them by the handler is seen there.
     */
    override fun invoke(context: Context, permissionId: String, levelKey: String) {
        handlePackageWebViewLauncherResult(
            scope = scope,
            audioPermissionLauncher = audioPermissionLauncher,
            miniGameFocusPermissionLauncher = miniGameFocusPermissionLauncher,
            miniGamePermissionRequesting = miniGamePermissionRequesting,
            geolocationPermissionLauncher = geolocationPermissionLauncher,
            miniGameFocusPermissionIds = miniGameFocusPermissionIds,
            context = context,
            permissionId = permissionId,
            levelKey = levelKey
        )
    }
}
