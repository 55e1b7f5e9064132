// Stand-in for androidx.activity.compose.rememberLauncherForActivityResult and
// ManagedActivityResultLauncher: a launch answers at once when the contract can (a permission
// already held), asks for permissions through the activity, or starts the contract's intent for a
// result; the answer reaches onResult through the hosting ComponentActivity.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

class ManagedActivityResultLauncher<I, O> internal constructor(
    private val activity: ComponentActivity?,
    private val contract: ActivityResultContract<I, O>,
    internal var onResult: (O) -> Unit,
) {
    internal val requestCode = activity?.let { it.nextRequestCode++ } ?: 0

    fun launch(input: I) {
        val host = activity ?: return
        contract.getSynchronousResult(host, input)?.let { onResult(it.value); return }
        val intent = contract.createIntent(host, input)
        if (intent.action == ActivityResultContracts.RequestMultiplePermissions.ACTION_REQUEST_PERMISSIONS) {
            val permissions = intent.getStringArrayExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSIONS)
                ?: emptyArray()
            host.requestPermissions(permissions, requestCode)
        } else {
            @Suppress("DEPRECATION") host.startActivityForResult(intent, requestCode)
        }
    }

    internal fun register() {
        val host = activity ?: return
        host.resultCallbacks[requestCode] = { code, data -> onResult(contract.parseResult(code, data)) }
        host.permissionCallbacks[requestCode] = { permissions, grants ->
            val data = android.content.Intent()
                .putExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSIONS, permissions)
                .putExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS, grants)
            onResult(contract.parseResult(android.app.Activity.RESULT_OK, data))
        }
    }

    internal fun unregister() {
        activity?.resultCallbacks?.remove(requestCode)
        activity?.permissionCallbacks?.remove(requestCode)
    }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I, O> {
    val activity = LocalContext.current as? ComponentActivity
    // Keyed on the contract's class, as the library keys on a saved key: a contract made anew on
    // each recomposition keeps the launcher, so a result still reaches the launch that asked.
    val launcher = remember(activity, contract::class) { ManagedActivityResultLauncher(activity, contract, onResult) }
    SideEffect { launcher.onResult = onResult }
    DisposableEffect(launcher) {
        launcher.register()
        onDispose { launcher.unregister() }
    }
    return launcher
}
