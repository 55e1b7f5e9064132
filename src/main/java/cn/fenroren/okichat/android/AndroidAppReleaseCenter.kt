/*
 * Fetches a remote release policy and decides whether to show an update prompt. Activation calls
 * start an automatic check on a single-thread executor, and the result is posted back to the main
 * looper. There, consume checks a per-build prompt ledger and sets presentedPolicy, which Compose
 * observes and which confirmPresentedUpdate or cancelPresentedUpdate clears. The ledger is stored
 * in both shared preferences and a file; loading merges the two by keeping the larger count.
 * Manual checks use their own in-flight flag and report a ManualCheckResult through a callback
 * instead of the ledger.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlin.text.Charsets
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * expectedBundleId is the first id tried when decoding a policy; two fixed ids are tried after it.
 */
class AndroidAppReleaseCenter(
    private val context: Context,
    private val currentBuild: Int = 20261203,
    private val expectedBundleId: String = context.packageName,
    private val policyUrl: String = DEFAULT_POLICY_URL
) {
    /**
     * Non-null blocks any further prompt in consume until confirm or cancel clears it.
     */
    var presentedPolicy by mutableStateOf<OkiAppReleasePolicy?>(null)
        private set

    /**
     * The automatic path sets this for every decoded policy, even one that is not newer. The
     * manual path sets it only when an update is available.
     */
    var latestValidatedPolicy by mutableStateOf<OkiAppReleasePolicy?>(null)
        private set

    var isManualCheckInFlight by mutableStateOf(false)
        private set

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val ledgerFile = File(File(context.filesDir, "OKichat"), LEDGER_FILE_NAME)
    private val openSessionGate = OkiAppOpenSessionGate()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One thread runs both kinds of request, so a manual check queued behind an automatic one
     * waits for it to finish.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val httpClient: OkHttpClient = AndroidHttpClientFactory.newApiClientBuilder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .callTimeout(8, TimeUnit.SECONDS)
        .build()
    /**
     * Set on the calling thread before the task is queued, and cleared in main-looper posts.
     */
    @Volatile
    private var checkInFlight = false
    private var isApplicationActive = false
    /**
     * Stays true while a check is running or after a request throws, so a later activation
     * retries.
     */
    private var pendingOpenSessionCheck = false
    private var promptLedger: OkiAppUpdatePromptLedger

    /**
     * The merged ledger is written back only when discarding installed builds changed it.
     */
    init {
        val loadedLedger = loadLedger()
        val ledger = OkiAppUpdatePromptLedger(loadedLedger.shownCountByBuild)
        ledger.discardInstalledBuilds(currentBuild)
        promptLedger = ledger
        if (ledger != loadedLedger) persistLedger(ledger)
    }

    fun onApplicationBecameActive(nowMillis: Long = System.currentTimeMillis()) {
        isApplicationActive = true
        // A false answer from the gate does not clear a pending check left over from earlier.
        if (openSessionGate.shouldCheckOnActivation(nowMillis)) {
            pendingOpenSessionCheck = true
        }
        // If a check is already running, its completion will clear the pending flag instead.
        if (pendingOpenSessionCheck && !checkInFlight) checkForUpdate()
    }

    fun onApplicationEnteredBackground(nowMillis: Long = System.currentTimeMillis()) {
        isApplicationActive = false
        // Mark the session finished but keep the pending activation.
        openSessionGate.didEnterBackground(nowMillis)
    }

    fun confirmPresentedUpdate() {
        if (presentedPolicy == null) return
        presentedPolicy = null
        openReleasePage(context)
    }

    fun cancelPresentedUpdate() {
        presentedPolicy = null
    }

    fun close() {
        runCatching { executor.shutdownNow() }
    }

    private fun checkForUpdate() {
        checkInFlight = true
        executor.execute {
            try {
                val request = Request.Builder()
                    .url(policyUrl)
                    .get()
                    .header("Accept", "application/json")
                    .header("Cache-Control", "no-cache")
                    .build()
                httpClient.newCall(request).execute().use { response ->
                    val responseText = response.body?.string().orEmpty()
                    // A non-2xx response gives a null policy, but it still counts as completed and
                    // clears the pending check.
                    val policy = if (response.isSuccessful) {
                        OkiAppReleasePolicy.decode(responseText, expectedBundleId)
                            ?: OkiAppReleasePolicy.decode(responseText, "cn.fenroren.okichat.client")
                            ?: OkiAppReleasePolicy.decode(responseText, "com.aolinu.app")
                    } else null
                    mainHandler.post {
                        checkInFlight = false
                        // Any completed response consumes the pending open-session check;
                        // a failed request leaves it set for the next activation.
                        pendingOpenSessionCheck = false
                        if (policy != null) consume(policy)
                    }
                }
            } catch (e: Throwable) {
                // This reset is needed here too, or every later activation would skip the
                // automatic check.
                mainHandler.post { checkInFlight = false }
            }
        }
    }

    fun checkForUpdateManually(onResult: (ManualCheckResult) -> Unit) {
        // A second call while a manual check is in flight returns without ever calling its
        // onResult.
        if (isManualCheckInFlight) return
        isManualCheckInFlight = true
        executor.execute {
            val result = evaluateManualCheckSync()
            mainHandler.post {
                isManualCheckInFlight = false
                if (result is ManualCheckResult.UpdateAvailable) {
                    latestValidatedPolicy = result.policy
                }
                onResult(result)
            }
        }
    }

    /**
     * Blocks the calling thread. Any exception, including one thrown while decoding, becomes
     * Failure.
     */
    internal fun evaluateManualCheckSync(): ManualCheckResult {
        return try {
            val request = Request.Builder()
                .url(policyUrl)
                .get()
                .header("Accept", "application/json")
                .header("Cache-Control", "no-cache")
                .build()
            httpClient.newCall(request).execute().use { response ->
                evaluateManualCheckResponse(
                    statusCode = response.code,
                    body = response.body?.string().orEmpty(),
                    expectedBundleId = expectedBundleId,
                    currentBuild = currentBuild
                )
            }
        } catch (e: Throwable) {
            ManualCheckResult.Failure()
        }
    }

    /**
     * Requires the app to be active, no prompt already showing, and a newer build. The ledger is
     * reloaded from storage rather than taken from promptLedger.
     */
    internal fun consume(policy: OkiAppReleasePolicy) {
        latestValidatedPolicy = policy
        if (!isApplicationActive || presentedPolicy != null || !policy.isUpdateAvailable(currentBuild)) return
        val ledger = loadLedger()
        // When the ledger refuses, the in-memory copy is refreshed but nothing is persisted.
        if (!ledger.recordPresentationIfAllowed(policy.latestBuild, currentBuild)) {
            promptLedger = ledger
            return
        }
        promptLedger = ledger
        persistLedger(ledger)
        presentedPolicy = policy
    }

    /**
     * Merge example: prefs {5:1} and file {5:2, 6:1} give {5:2, 6:1}. A missing or unreadable file
     * contributes a null string to decode.
     */
    private fun loadLedger(): OkiAppUpdatePromptLedger {
        val sharedPreferencesLedger = OkiAppUpdatePromptLedger.decode(prefs.getString(LEDGER_STORAGE_KEY, null))
        val durableLedger = OkiAppUpdatePromptLedger.decode(runCatching {
            if (ledgerFile.isFile) ledgerFile.readText(Charsets.UTF_8) else null
        }.getOrNull())
        val shared = sharedPreferencesLedger.shownCountByBuild.toMutableMap()
        for ((build, count) in durableLedger.shownCountByBuild) {
            shared[build] = maxOf(shared[build] ?: 0, count)
        }
        return OkiAppUpdatePromptLedger(shared)
    }

    /**
     * Both copies receive the same encoded text, so the next load's max-merge sees equal counts.
     */
    private fun persistLedger(ledger: OkiAppUpdatePromptLedger) {
        val encoded = ledger.encoded()
        // Commit the preference record synchronously; write failures of the
        // file copy are ignored.
        prefs.edit().putString(LEDGER_STORAGE_KEY, encoded).commit()
        runCatching {
            val directory = ledgerFile.parentFile
            if (directory != null) {
                directory.mkdirs()
            }
            ledgerFile.writeText(encoded, Charsets.UTF_8)
        }
    }

    companion object {
        const val RELEASE_DOWNLOAD_URL = "https://www.release-host.example/download"
        const val DEFAULT_POLICY_URL = "https://api.release-host.example/v1/app-releases/android/stable"

        /**
         * Example: status 503 gives UpToDate, 404 gives Failure, and a 2xx body with no decodable
         * or no newer policy also gives UpToDate.
         */
        internal fun evaluateManualCheckResponse(
            statusCode: Int,
            body: String,
            expectedBundleId: String,
            currentBuild: Int
        ): ManualCheckResult {
            if (statusCode == 503) {
                return ManualCheckResult.UpToDate()
            }
            if (statusCode !in 200..299) {
                return ManualCheckResult.Failure()
            }

            val policy = OkiAppReleasePolicy.decode(body, expectedBundleId)
                ?: OkiAppReleasePolicy.decode(body, "cn.fenroren.okichat.client")
                ?: OkiAppReleasePolicy.decode(body, "com.aolinu.app")
            if (policy != null && policy.isUpdateAvailable(currentBuild)) {
                return ManualCheckResult.UpdateAvailable(policy)
            }
            return ManualCheckResult.UpToDate()
        }

        /**
         * NEW_TASK lets a non-activity context start the viewer. runCatching swallows failures
         * such as no app handling the URL.
         */
        fun openReleasePage(context: Context, url: String = RELEASE_DOWNLOAD_URL) {
            runCatching {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            }
        }

        private const val PREFS_NAME = "okichat_app_release_center_v1"
        private const val LEDGER_STORAGE_KEY = "okichat.appReleaseCenter.promptLedger.v1"
        private const val LEDGER_FILE_NAME = "app-release-prompt-ledger.v1.json"
    }

    /**
     * The message defaults are the text reported for each outcome; UpdateAvailable carries the
     * policy instead.
     */
    sealed interface ManualCheckResult {
        data class UpdateAvailable(val policy: OkiAppReleasePolicy) : ManualCheckResult
        data class UpToDate(val message: String = "当前已是最新版本") : ManualCheckResult
        data class Failure(val message: String = "暂时无法检查更新，请稍后再试") : ManualCheckResult
    }
}
