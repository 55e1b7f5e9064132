/*
 * Hosts the Compose product UI and turns incoming intents into pending navigation targets for it
 * to consume. Both onCreate and onNewIntent parse the intent into a product launch target and a
 * proactive push target. These are held in Compose state, so the UI recomposes whenever either
 * changes. The UI reports a target as handled by passing back its nonce, and the activity clears
 * the state only when that nonce still matches. Permission results feed back into push device
 * registration and location refresh.
 */
package cn.fenroren.okichat.android

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat

class MainActivity : ComponentActivity() {

    /**
     * Compose state read inside setContent, so assigning a new target here recomposes
     * OKichatProductApp with it; null means nothing is pending.
     */
    private val productLaunchTarget = mutableStateOf<AndroidAppLaunchTarget?>(null)
    private val proactivePushTarget = mutableStateOf<AndroidProactivePushLaunchTarget?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On a cold start the parsed result is assigned even when null, since there is no earlier
        // target to keep.
        productLaunchTarget.value = AndroidAppLaunchTarget.fromIntent(intent)
        proactivePushTarget.value = AndroidProactivePushLaunchTarget.fromIntent(intent)
        // Non-forced location update at launch; the permission callback below repeats it with
        // forceRefresh once location access is granted.
        AndroidDeviceLocationManager.shared.ensureLocationUpdated(applicationContext)
        // Android 13+ runtime notification permission — required for proactive push
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // The user's answer arrives in onRequestPermissionsResult under
            // REQUEST_POST_NOTIFICATIONS.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                REQUEST_POST_NOTIFICATIONS,
            )
        }

        // Draws content behind both system bars, which are made transparent so the Compose UI
        // supplies its own insets and backgrounds.
        enableEdgeToEdge()
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        // isNavigationBarContrastEnforced exists only from API 29, so older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }

        // The handled callbacks compare nonces. For example, if target A is still pending and
        // target B arrives through onNewIntent, a late callback for A finds B's nonce, so B is
        // kept.
        setContent {
            OKichatProductApp(
                credentialStore = this,
                voiceAudioSpikeEnabled = false,
                productLaunchTarget = productLaunchTarget.value,
                onProductLaunchTargetHandled = { nonce ->
                    if (productLaunchTarget.value?.nonce == nonce) productLaunchTarget.value = null
                },
                proactivePushTarget = proactivePushTarget.value,
                onProactivePushTargetHandled = { nonce ->
                    if (proactivePushTarget.value?.nonce == nonce) proactivePushTarget.value = null
                },
            )

        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's stored intent so later reads of intent see this one rather than
        // the launch intent.
        setIntent(intent)
        // Unlike onCreate, only non-null results overwrite the state, so an intent without a
        // target leaves an unhandled earlier one in place.
        AndroidAppLaunchTarget.fromIntent(intent)?.let { productLaunchTarget.value = it }
        AndroidProactivePushLaunchTarget.fromIntent(intent)?.let { proactivePushTarget.value = it }
    }

    private fun applyDebugBackendOverrides(intent: Intent) {
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Runs whether the notification permission was granted or denied, forcing a registration
        // sync so it reflects the new answer.
        if (requestCode == REQUEST_POST_NOTIFICATIONS) {
            // Re-sync the push device registration once the notification permission is answered.
            AndroidProactivePushCoordinator.syncDeviceRegistrationIfReady(
                context = this,
                force = true,
            )
        }
        // The two arrays are checked separately: the request must include a coarse or fine
        // location permission, and at least one result in it must be granted.
        if (permissions.any {
                it == Manifest.permission.ACCESS_COARSE_LOCATION ||
                    it == Manifest.permission.ACCESS_FINE_LOCATION
            } && grantResults.any { it == PackageManager.PERMISSION_GRANTED }
        ) {
            AndroidDeviceLocationManager.shared.ensureLocationUpdated(
                context = applicationContext,
                forceRefresh = true,
            )
        }
    }

    companion object {
        /**
         * Intent extra keys, each prefixed with the app package name so they cannot clash with
         * keys from other apps.
         */
        const val EXTRA_VOICE_AUDIO_SPIKE = "cn.fenroren.okichat.android.extra.VOICE_AUDIO_SPIKE"
        const val EXTRA_CREATION_PREVIEW_ROUTE = "cn.fenroren.okichat.android.extra.CREATION_PREVIEW_ROUTE"
        const val EXTRA_CREATION_FORM_PREVIEW = "cn.fenroren.okichat.android.extra.CREATION_FORM_PREVIEW"
        const val EXTRA_NOTEBOOK_PREVIEW = "cn.fenroren.okichat.android.extra.NOTEBOOK_PREVIEW"
        const val EXTRA_CHAT_PREVIEW = "cn.fenroren.okichat.android.extra.CHAT_PREVIEW"
        const val EXTRA_VOICE_CALL_PREVIEW = "cn.fenroren.okichat.android.extra.VOICE_CALL_PREVIEW"
        const val EXTRA_VOICE_DETAIL_PREVIEW = "cn.fenroren.okichat.android.extra.VOICE_DETAIL_PREVIEW"
        const val EXTRA_PROFILE_DETAIL_PREVIEW = "cn.fenroren.okichat.android.extra.PROFILE_DETAIL_PREVIEW"
        const val EXTRA_CAPABILITY_DETAIL_PREVIEW = "cn.fenroren.okichat.android.extra.CAPABILITY_DETAIL_PREVIEW"
        const val EXTRA_MEMORY_DETAIL_PREVIEW = "cn.fenroren.okichat.android.extra.MEMORY_DETAIL_PREVIEW"
        const val EXTRA_SETTINGS_PREVIEW = "cn.fenroren.okichat.android.extra.SETTINGS_PREVIEW"
        const val EXTRA_PROFILE_PICKER_PREVIEW = "cn.fenroren.okichat.android.extra.PROFILE_PICKER_PREVIEW"
        const val EXTRA_AUTH_SECURE_STORE_SPIKE = "cn.fenroren.okichat.android.extra.AUTH_SECURE_STORE_SPIKE"
        const val EXTRA_ASSET_REGISTRY_SPIKE = "cn.fenroren.okichat.android.extra.ASSET_REGISTRY_SPIKE"
        const val EXTRA_RESTORE_STAGE_SPIKE = "cn.fenroren.okichat.android.extra.RESTORE_STAGE_SPIKE"
        const val EXTRA_CAMERA_SPIKE = "cn.fenroren.okichat.android.extra.CAMERA_SPIKE"
        const val EXTRA_RENDERER_SPIKE = "cn.fenroren.okichat.android.extra.RENDERER_SPIKE"
        const val EXTRA_CAPTURE_STABILIZED_FRAME = "cn.fenroren.okichat.android.extra.CAPTURE_STABILIZED_FRAME"
        const val EXTRA_AUTHENTICATED_PRODUCT_PREVIEW = "cn.fenroren.okichat.android.extra.AUTHENTICATED_PRODUCT_PREVIEW"
        const val EXTRA_ACCOUNT_HOME_PREVIEW = "cn.fenroren.okichat.android.extra.ACCOUNT_HOME_PREVIEW"
        const val EXTRA_DEBUG_ACCOUNT_ID = "cn.fenroren.okichat.android.extra.DEBUG_ACCOUNT_ID"
        const val EXTRA_DEBUG_SELECTED_PROFILE_ID = "cn.fenroren.okichat.android.extra.DEBUG_SELECTED_PROFILE_ID"
        const val EXTRA_DEBUG_INITIAL_DESTINATION = "cn.fenroren.okichat.android.extra.DEBUG_INITIAL_DESTINATION"
        const val EXTRA_DEBUG_APPEARANCE_MODE = "cn.fenroren.okichat.android.extra.DEBUG_APPEARANCE_MODE"
        const val EXTRA_DEBUG_API_BASE_URL = "cn.fenroren.okichat.android.extra.DEBUG_API_BASE_URL"
        const val EXTRA_DEBUG_INSTALL_CREDENTIAL = "cn.fenroren.okichat.android.extra.DEBUG_INSTALL_CREDENTIAL"
        const val EXTRA_DEBUG_TOKEN = "cn.fenroren.okichat.android.extra.DEBUG_TOKEN"
        /**
         * Request code passed to requestPermissions in onCreate and matched in
         * onRequestPermissionsResult.
         */
        private const val REQUEST_POST_NOTIFICATIONS = 1001
    }
}
