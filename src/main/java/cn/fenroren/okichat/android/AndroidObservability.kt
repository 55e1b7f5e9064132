/*
 * Collects crash, hang and process-exit diagnostics for the Android app and sends them as JSON to
 * a crash path and a client-diagnostics path. Uncaught exceptions are written to an outbox
 * directory under filesDir. captureError posts its event from a single background thread and falls
 * back to that outbox when the post fails. A daemon watchdog thread pings the main Looper while
 * any activity is started. After start, a delayed task reads recent process-exit records and
 * retries outbox files. User and profile ids and a bounded breadcrumb queue are shared under one
 * lock and copied into every event, and outgoing text passes through scrubPii; start must run
 * first because it sets the context the other paths use.
 */
package cn.fenroren.okichat.android

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Android 客户端可观测性采集器。
 * 捕获 Crash、ANR、Main Looper 卡顿及手动错误，并在上报前执行 PII 清洗。
 */
object AndroidObservability {
    /**
     * Shared preferences file that holds the exit-info watermark under KEY_LAST_EXIT_TS and, if
     * needed, the fallback device id.
     */
    private const val PREFS_NAME = "okichat.observability.meta"
    private const val KEY_LAST_EXIT_TS = "last_exit_timestamp"
    /**
     * Directory under filesDir where each unsent crash event is written as its own .json file.
     * flushOutbox sends and deletes these files, and clearOnAccountPurge removes the whole
     * directory.
     */
    private const val OUTBOX_DIR = "crash_outbox"
    /**
     * Breadcrumb cap: once 25 entries are held, addBreadcrumb drops the oldest before appending
     * the new one.
     */
    private const val MAX_BREADCRUMBS = 25
    /**
     * A hang is reported when a ping posted to the main Looper has not run within this many
     * milliseconds.
     */
    private const val WATCHDOG_THRESHOLD_MS = 3000L
    /**
     * Minimum gap between two hang reports, so one long block produces at most one report every 30
     * seconds.
     */
    private const val WATCHDOG_COOLDOWN_MS = 30000L

    /**
     * Set once by start and null before then. While it is null, captureError cannot fall back to
     * the outbox and its event is dropped if the post fails.
     */
    private var appContext: Context? = null

    /**
     * Makes start idempotent; it is checked and set under lock.
     */
    @Volatile
    private var started = false

    @Volatile
    private var currentUserId: String? = null

    @Volatile
    private var currentProfileId: String? = null

    /**
     * Oldest-first queue of at most MAX_BREADCRUMBS entries; every read and write happens inside
     * synchronized(lock).
     */
    private val breadcrumbs = ArrayDeque<Breadcrumb>()
    private val lock = Any()

    /**
     * Single worker, so captureError uploads and the startup exit-info and outbox work run one at
     * a time in submission order. It is a daemon thread so it does not hold the process open.
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "oki-observability-io").apply { isDaemon = true }
    }

    private var watchdogThread: Thread? = null
    /**
     * Handler that was installed before this one; the crash handler hands the throwable on to it
     * after recording the event.
     */
    private var previousUncaughtHandler: Thread.UncaughtExceptionHandler? = null

    /**
     * Counts activities between onActivityStarted and onActivityStopped. The watchdog pings only
     * while the count is above zero, so time spent in the background is not measured as a hang.
     */
    @Volatile
    private var startedActivitiesCount = 0

    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    /**
     * Created on the first upload, with its timeouts layered on the builder from
     * AndroidHttpClientFactory.
     */
    private val uploadClient: OkHttpClient by lazy {
        AndroidHttpClientFactory.newExternalRawClientBuilder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Empty until start or currentDeviceId resolves an id; while it is empty, currentDeviceId
     * tries to resolve again.
     */
    @Volatile
    private var cachedDeviceId: String = ""

    data class Breadcrumb(val ts: String, val category: String, val message: String)

    /** 初始化监控采集器，注册 Crash、Watchdog 与 Activity 生命周期监听。 */
    fun start(application: Application) {
        /**
         * The application context is stored rather than the Application itself.
         */
        val context = application.applicationContext
        /**
         * The check-and-set of started runs under lock, so concurrent calls install the handler,
         * callbacks and watchdog only once.
         */
        synchronized(lock) {
            if (started) return
            started = true
            appContext = context
            cachedDeviceId = resolveStableDeviceId(context)
        }
        registerActivityLifecycle(application)
        /**
         * An account purge calls clearOnAccountPurge, which wipes the ids, the breadcrumbs and the
         * outbox files.
         */
        AndroidAccountFullPurgeCleaner.registerParticipant { ctx, _ -> clearOnAccountPurge(ctx) }
        addBreadcrumb("lifecycle", "observability_started")
        installUncaughtExceptionHandler(context)
        startMainLooperWatchdog()
        /**
         * Exit-info collection and the outbox flush wait 1000 ms and then run in that order on
         * ioExecutor, so their disk and network work stays off the main thread.
         */
        Handler(Looper.getMainLooper()).postDelayed({
            ioExecutor.execute {
                collectRecentExitInfo(context)
                flushOutbox(context)
            }
        }, 1000)
    }

    /** 设置用户上下文。 */
    fun setContext(userId: String?, profileId: String?) {
        synchronized(lock) {
            // Blank ids become null, and events then leave out user_id and profile_id rather than
            // sending empty strings.
            this.currentUserId = userId?.trim()?.takeIf { it.isNotEmpty() }
            this.currentProfileId = profileId?.trim()?.takeIf { it.isNotEmpty() }
        }
    }

    /** 记录一条面包屑用户操作轨迹。自动执行 PII 脱敏并截断长度。 */
    fun addBreadcrumb(category: String, message: String) {
        // The category is cut to 32 characters and the message to 240 before scrubbing. If either
        // is empty after trimming, nothing is recorded; for example, a category of "  " returns
        // early.
        val safeCategory = category.trim().take(32)
        val safeMessage = scrubPii(message.trim().take(240))
        if (safeCategory.isEmpty() || safeMessage.isEmpty()) return
        val breadcrumb = Breadcrumb(ts = isoNow(), category = safeCategory, message = safeMessage)
        synchronized(lock) {
            // Eviction keeps the queue at MAX_BREADCRUMBS: the 26th add removes the first entry.
            if (breadcrumbs.size >= MAX_BREADCRUMBS) {
                breadcrumbs.removeFirst()
            }
            breadcrumbs.addLast(breadcrumb)
        }
    }

    /** 捕获并上报自定义异常。自动附带面包屑和当前版本信息。 */
    fun captureError(
        errorType: String,
        message: String,
        throwable: Throwable? = null,
        extra: Map<String, String> = emptyMap()
    ) {
        val context = appContext
        // Without a throwable, the stack is taken here on the calling thread, before the handoff
        // to ioExecutor, so the frames show where captureError was called.
        val stackElements = throwable?.stackTrace ?: Thread.currentThread().stackTrace.drop(2).toTypedArray()
        val eventId = "and_err_${randomHex16()}"
        // The event is built synchronously, so the ids and breadcrumbs are those current at the
        // moment of the error rather than at upload time.
        val eventJson = buildCrashEventJson(
            eventId = eventId,
            errorType = errorType.take(120),
            message = message,
            isFatal = false,
            source = "client_caught",
            threadName = Thread.currentThread().name,
            exceptionName = throwable?.javaClass?.name,
            stackElements = stackElements,
            extra = extra
        )
        ioExecutor.execute {
            val payload = JSONObject().put("events", JSONArray().put(eventJson))
            // A false result, meaning a non-2xx response or any exception, moves the event to the
            // outbox, which the next start's flush retries.
            val sent = postJsonSync(context, "v1/observability/crashes", payload)
            if (!sent && context != null) {
                persistOutboxSync(context, eventJson)
            }
        }
    }

    /** 账户清除时调用，用于清理身份缓存、面包屑及硬盘残留日志。 */
    fun clearOnAccountPurge(context: Context) {
        // The ids and breadcrumbs are cleared together under the lock, so an event being built
        // sees either all of the old state or none of it.
        synchronized(lock) {
            currentUserId = null
            currentProfileId = null
            breadcrumbs.clear()
        }
        // Deletion errors are swallowed so the purge participant never throws.
        runCatching {
            val outboxDir = File(context.applicationContext.filesDir, OUTBOX_DIR)
            outboxDir.deleteRecursively()
        }
    }

    /** 查询稳定设备 ID */
    fun currentDeviceId(context: Context? = appContext): String {
        // Fast path for an id already cached by start or by an earlier call.
        val inmem = cachedDeviceId
        if (inmem.isNotEmpty()) return inmem
        // With no cache and no context, the literal fallback below is returned. It is not cached,
        // so a later call that has a context can still resolve a real id.
        val resolved = context?.let { resolveStableDeviceId(it) }.orEmpty()
        if (resolved.isNotEmpty()) {
            cachedDeviceId = resolved
            return resolved
        }
        return "android_uninitialized"
    }

    /**
     * Fixed string sent both as the X-App-Version header and as app_version in every payload.
     */
    fun appVersionHeader(): String = "1.0.0(20261203)"

    // ── 调试专用校验桩 ──

    fun triggerDebugCapturedError() {
        // Records a breadcrumb first, so the captured event carries this probe in its breadcrumb
        // list.
        addBreadcrumb("debug_probe", "trigger_captured_error")
        captureError(
            errorType = "orCQa5_debug_captured_probe",
            message = "Debug validation: caught exception from settings probe",
            throwable = IllegalStateException("orCQa5 debug caught exception probe"),
            extra = mapOf("probe" to "captured_error")
        )
    }

    /**
     * The return type is Nothing because it always throws; if nothing up the stack catches the
     * exception, the installed default handler records it as a fatal event.
     */
    fun triggerDebugUncaughtCrash(): Nothing {
        addBreadcrumb("debug_probe", "trigger_uncaught_fatal_crash")
        throw RuntimeException("orCQa5 Debug uncaught crash verification probe")
    }

    // ── 核心内部构建与清洗逻辑 ──

    internal fun scrubPii(raw: String): String {
        // Six regex replacements run in order, and earlier rules change what later ones see.
        // Example: "Authorization: Bearer xyz" first becomes "Authorization: Bearer [REDACTED]",
        // then the key rule rewrites it to "Authorization=[REDACTED] [REDACTED]".
        var text = raw
        // Matches two or three dot-joined runs of at least 12 letters, digits, '_' or '-', such as
        // a three-part signed token.
        text = Regex("\\b[A-Za-z0-9_-]{12,}\\.[A-Za-z0-9_-]{12,}(?:\\.[A-Za-z0-9_-]{12,})?\\b").replace(text, "[REDACTED_TOKEN]")
        // Matches two runs of at least 20 such characters joined by '~'.
        text = Regex("\\b[A-Za-z0-9_-]{20,}~[A-Za-z0-9_-]{20,}\\b").replace(text, "[REDACTED_TOKEN]")
        text = Regex("(?i)Bearer\\s+[A-Za-z0-9._~+/-]+").replace(text, "Bearer [REDACTED]")
        text = Regex("(?i)[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}").replace(text, "[REDACTED_EMAIL]")
        // Matches exactly eleven digits starting with 1 then 3–9. The lookarounds stop it matching
        // inside a longer digit run, so a 13-digit number is left alone.
        text = Regex("(?<!\\d)1[3-9]\\d{9}(?!\\d)").replace(text, "[REDACTED_PHONE]")
        // The value ends at whitespace, a comma, a quote or '}', and $1 keeps the key in its
        // original case. Example: token="abc" becomes token=[REDACTED].
        text = Regex("(?i)(password|passcode|secret|token|authorization|x-oki-device-token)[\"']?\\s*[:=]\\s*[\"']?[^\\s,\"'}]+").replace(text, "$1=[REDACTED]")
        return text
    }

    internal fun extractFramesJson(stackElements: Array<StackTraceElement>): JSONArray {
        val arr = JSONArray()
        // At most 48 frames are kept, and index is the position in that capped list. A blank file
        // name or a non-positive line number is left out rather than sent.
        stackElements.take(48).forEachIndexed { index, element ->
            val f = JSONObject()
                .put("index", index)
                .put("class_name", element.className)
                .put("method_name", element.methodName)
                .put("symbol", "${element.className}.${element.methodName}")
            element.fileName?.takeIf { it.isNotBlank() }?.let { f.put("file", it) }
            if (element.lineNumber > 0) f.put("line", element.lineNumber)
            arr.put(f)
        }
        return arr
    }

    internal fun buildCrashEventJson(
        eventId: String,
        errorType: String,
        message: String,
        isFatal: Boolean,
        source: String,
        threadName: String,
        exceptionName: String?,
        stackElements: Array<StackTraceElement>,
        extra: Map<String, String> = emptyMap()
    ): JSONObject {
        // The ids and breadcrumbs are copied under the lock so one event sees a consistent set
        // even if setContext or addBreadcrumb runs at the same time. The rest of the work then
        // happens outside the lock.
        val (uid, pid, currentBreadcrumbs) = synchronized(lock) {
            Triple(currentUserId, currentProfileId, breadcrumbs.toList())
        }
        // The text trace covers up to 36 frames while frames carries up to 48. The text is
        // scrubbed as a whole and later cut to 8000 characters.
        val stackTraceText = stackElements.take(36).joinToString("\n") { el ->
            "\tat ${el.className}.${el.methodName}(${el.fileName ?: "Unknown"}:${el.lineNumber})"
        }.let(::scrubPii)
        val bcJson = JSONArray()
        currentBreadcrumbs.forEach { bc ->
            bcJson.put(JSONObject().put("ts", bc.ts).put("category", bc.category).put("message", bc.message))
        }
        val extraJson = JSONObject()
        // Keys are cut to 48 characters and values to 200 before scrubbing.
        extra.forEach { (k, v) ->
            val safeKey = k.take(48)
            // A key containing a sensitive word is dropped whole; for example, "user_email" never
            // reaches the payload.
            if (safeKey.isNotEmpty() && !isSensitiveKey(safeKey)) {
                extraJson.put(safeKey, scrubPii(v.take(200)))
            }
        }

        // A non-blank trace_id passed in extra ties the event to that trace and also stays inside
        // extra; otherwise a new trc_ id is generated.
        return JSONObject()
            .put("event_id", eventId)
            .put("platform", "android")
            .put("error_type", errorType)
            .put("message", scrubPii(message.take(1000)))
            .put("is_fatal", isFatal)
            .put("source", source)
            .put("trace_id", extra["trace_id"]?.takeIf { it.isNotBlank() } ?: "trc_${randomHex16()}")
            .put("device_id", currentDeviceId())
            .apply { uid?.let { put("user_id", it) } }
            .apply { pid?.let { put("profile_id", it) } }
            .put("app_version", appVersionHeader())
            .put("build_number", "20261203")
            .put("release_commit", "56758acdb176ea03b4ebc7ebff240f6ee6bc6b5c")
            .put("os_version", "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            .put("thread", threadName.take(64))
            .apply {
                if (!exceptionName.isNullOrBlank()) put("exception_name", exceptionName.take(128))
            }
            .put("raw_stack", stackTraceText.take(8000))
            .put("frames", extractFramesJson(stackElements))
            .put("breadcrumbs", bcJson)
            .put("extra", extraJson)
    }

    /**
     * The name is epoch milliseconds plus 8 UUID characters, so two writes in the same millisecond
     * still get different names. Any IO error returns null instead of throwing, which matters
     * inside the crash handler.
     */
    internal fun persistOutboxSync(context: Context, event: JSONObject): File? {
        return runCatching {
            val outboxDir = File(context.applicationContext.filesDir, OUTBOX_DIR)
            outboxDir.mkdirs()
            val fileName = "${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(8)}.json"
            File(outboxDir, fileName).apply {
                writeText(event.toString(), Charsets.UTF_8)
            }
        }.getOrNull()
    }

    private fun installUncaughtExceptionHandler(context: Context) {
        // The earlier handler must be read before it is replaced, or the chain to it would be
        // lost.
        previousUncaughtHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                // Walks the cause chain to its deepest cause, which supplies error_type and the
                // stack. The outer throwable supplies message and exception_name. Example: a
                // RuntimeException wrapping an IOException gives error_type java.io.IOException
                // and a message starting with "RuntimeException:".
                val rootCause = generateSequence(throwable) { it.cause }.lastOrNull() ?: throwable
                val eventId = "and_crash_${randomHex16()}"
                val eventJson = buildCrashEventJson(
                    eventId = eventId,
                    errorType = rootCause.javaClass.name,
                    message = "${throwable.javaClass.simpleName}: ${throwable.message ?: ""}",
                    isFatal = true,
                    source = "uncaught_exception",
                    threadName = thread.name,
                    exceptionName = throwable.javaClass.name,
                    stackElements = rootCause.stackTrace,
                    extra = emptyMap()
                )
                // The event is written to disk instead of uploaded; the flushOutbox run after the
                // next start sends it.
                persistOutboxSync(context, eventJson)
            }
            // Runs outside runCatching, so the earlier handler is still called even if building or
            // writing the event failed.
            previousUncaughtHandler?.uncaughtException(thread, throwable)
        }
    }

    private fun startMainLooperWatchdog() {
        val handler = Handler(Looper.getMainLooper())
        // Elapsed-realtime stamp of the last hang report; only the watchdog thread reads or writes
        // it.
        var lastHangReportTs = 0L

        watchdogThread = Thread({
            while (!Thread.currentThread().isInterrupted) {
                // While no activity is started, the thread idles and re-checks every 500 ms.
                if (startedActivitiesCount <= 0) {
                    SystemClock.sleep(500)
                    continue
                }

                // Each round uses a new flag, so a ping from an earlier round that runs late
                // cannot mark this round as answered.
                val pingResponded = AtomicBoolean(false)
                val startTime = SystemClock.elapsedRealtime()
                handler.post { pingResponded.set(true) }

                var elapsed = 0L
                // Polls every 250 ms and stops once the ping has run or the threshold has passed,
                // so a reported elapsed value is never below 3000 ms.
                while (!pingResponded.get() && elapsed < WATCHDOG_THRESHOLD_MS) {
                    SystemClock.sleep(250)
                    elapsed = SystemClock.elapsedRealtime() - startTime
                }

                // Reports only if the ping is still pending and an activity is still counted as
                // started.
                if (!pingResponded.get() && startedActivitiesCount > 0) {
                    val now = SystemClock.elapsedRealtime()
                    if (now - lastHangReportTs >= WATCHDOG_COOLDOWN_MS) {
                        lastHangReportTs = now
                        val mainLooper = Looper.getMainLooper()
                        val mainThread = mainLooper.thread
                        // The main thread's stack is sampled after the wait, so it shows where
                        // that thread is at that moment, which may differ from where the block
                        // began.
                        val stackTrace = mainThread.stackTrace
                        // The upload runs on the watchdog thread itself, so the next ping round
                        // waits for it, and its result is ignored, so a failed upload is not kept
                        // anywhere.
                        enqueueDiagnosticSync(
                            ctx = appContext,
                            kind = "watchdog",
                            errorType = "main_looper_hang",
                            message = "Main Looper blocked for ${elapsed}ms",
                            durationMs = elapsed.toDouble(),
                            exitReason = null,
                            frames = extractFramesJson(stackTrace),
                            payload = scrubPii(stackTrace.take(30).joinToString("\n") { el ->
                                "\tat ${el.className}.${el.methodName}(${el.fileName ?: "Unknown"}:${el.lineNumber})"
                            }),
                            isFatal = false
                        )
                    }
                }
                SystemClock.sleep(500)
            }
        }, "oki-looper-watchdog").apply { isDaemon = true }
        watchdogThread?.start()
    }

    private fun collectRecentExitInfo(context: Context) {
        // getHistoricalProcessExitReasons is available only from API 30, so earlier devices skip
        // this step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val am = context.getSystemService(ActivityManager::class.java) ?: return
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Timestamp of the newest exit record already reported; it is 0 on the first run, so every
        // matching record returned qualifies.
        val lastSeenTs = prefs.getLong(KEY_LAST_EXIT_TS, 0L)

        val interestingReasons = setOf(
            ApplicationExitInfo.REASON_CRASH,
            ApplicationExitInfo.REASON_CRASH_NATIVE,
            ApplicationExitInfo.REASON_ANR,
            ApplicationExitInfo.REASON_LOW_MEMORY
        )

        val exits = runCatching {
            // Pid 0 requests records for all of this package's processes, capped at 10. Any
            // failure yields an empty list.
            am.getHistoricalProcessExitReasons(context.packageName, 0, 10)
        }.getOrElse { emptyList() }

        var latestTs = lastSeenTs
        var uploadFailed = false
        // Skips records at or before the watermark and any reason outside the four listed above.
        // The rest are handled oldest first, which the watermark rule below depends on.
        exits.filter { it.timestamp > lastSeenTs && interestingReasons.contains(it.reason) }
            .sortedBy { it.timestamp }
            .forEach { info ->
                val traceText = runCatching {
                    // The trace stream exists only for some exit reasons. The text is cut to 6000
                    // characters, and a missing stream or read error gives an empty string, which
                    // then adds no payload.
                    info.traceInputStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText().take(6000) }
                }.getOrNull().orEmpty()
                // Low-memory exits are sent as non-fatal and the other three reasons as fatal.
                val recorded = enqueueDiagnosticSync(
                    ctx = context,
                    kind = "exit_info",
                    errorType = "app_exit_${reasonLabel(info.reason)}",
                    message = scrubPii("Exit reason=${reasonLabel(info.reason)} status=${info.status} ${info.description ?: ""}"),
                    durationMs = null,
                    exitReason = reasonLabel(info.reason),
                    frames = JSONArray(),
                    payload = scrubPii(traceText),
                    isFatal = info.reason != ApplicationExitInfo.REASON_LOW_MEMORY
                )
                // The watermark moves only to timestamps whose upload succeeded with no older
                // failure before them, and it is persisted only if it changed.
                if (!recorded) uploadFailed = true
                // Example: records at 100, 200 and 300 where 200 fails leave latestTs at 100. The
                // next start then retries 200 and also sends 300 again.
                if (!uploadFailed && info.timestamp > latestTs) {
                    latestTs = info.timestamp
                }
            }
        if (latestTs > lastSeenTs) {
            prefs.edit().putLong(KEY_LAST_EXIT_TS, latestTs).apply()
        }
    }

    /**
     * Each call sends at most the 10 oldest files by modification time, one request per file.
     */
    private fun flushOutbox(context: Context) {
        val outboxDir = File(context.applicationContext.filesDir, OUTBOX_DIR)
        if (!outboxDir.isDirectory) return
        val files = outboxDir.listFiles { file -> file.isFile && file.extension == "json" }
            ?.sortedBy { it.lastModified() }
            ?.take(10)
            .orEmpty()
        for (file in files) {
            val event = runCatching { JSONObject(file.readText(Charsets.UTF_8)) }.getOrNull()
            // A file that cannot be parsed is deleted so it does not take one of the 10 slots on
            // every later run.
            if (event == null) {
                runCatching { file.delete() }
                continue
            }
            val wrapper = JSONObject().put("events", JSONArray().put(event))
            // A file is deleted only after a 2xx response; otherwise it stays for the next start.
            if (postJsonSync(context, "v1/observability/crashes", wrapper)) {
                runCatching { file.delete() }
            }
        }
    }

    /**
     * Posts on the calling thread to the diagnostics path and returns whether the response was
     * 2xx; nothing is written to disk.
     */
    private fun enqueueDiagnosticSync(
        ctx: Context?,
        kind: String,
        errorType: String,
        message: String,
        durationMs: Double?,
        exitReason: String?,
        frames: JSONArray,
        payload: String,
        isFatal: Boolean
    ): Boolean {
        // Takes the same locked copy as buildCrashEventJson, but this payload carries no event_id,
        // source, thread or extra fields.
        val (uid, pid, currentBreadcrumbs) = synchronized(lock) {
            Triple(currentUserId, currentProfileId, breadcrumbs.toList())
        }
        val bcJson = JSONArray()
        currentBreadcrumbs.forEach { bc ->
            bcJson.put(JSONObject().put("ts", bc.ts).put("category", bc.category).put("message", bc.message))
        }
        // The message is cut to 1000 characters and the payload to 8000 before scrubbing. An empty
        // payload, a blank exit reason and a null duration are left out.
        val json = JSONObject()
            .put("platform", "android")
            .put("kind", kind)
            .put("error_type", errorType)
            .put("message", scrubPii(message.take(1000)))
            .put("is_fatal", isFatal)
            .put("trace_id", "trc_${randomHex16()}")
            .put("device_id", currentDeviceId(ctx))
            .put("app_version", appVersionHeader())
            .put("build_number", "20261203")
            .put("release_commit", "56758acdb176ea03b4ebc7ebff240f6ee6bc6b5c")
            .put("os_version", "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            .put("frames", frames)
            .put("breadcrumbs", bcJson)
            .apply { uid?.let { put("user_id", it) } }
            .apply { pid?.let { put("profile_id", it) } }
            .apply { durationMs?.let { put("duration_ms", it) } }
            .apply { if (!exitReason.isNullOrBlank()) put("exit_reason", exitReason) }
            .apply { if (payload.isNotEmpty()) put("payload", scrubPii(payload.take(8000))) }
        return postJsonSync(ctx, "v1/observability/client-diagnostics", json)
    }

    private fun postJsonSync(context: Context?, path: String, body: JSONObject): Boolean {
        // Falls back to the stored context when the caller passes none.
        val ctx = context ?: appContext
        val urlStr = "${AndroidWebAssetCache.defaultAPIBaseUrl(ctx).trimEnd('/')}/$path"
        // Asks for a cached token using the current time in epoch seconds and takes the renewal
        // token if that is null. Any failure sends the request without the token header.
        val deviceToken = ctx?.let {
            runCatching {
                val persistence = AndroidDeviceAuthPersistence(it)
                persistence.cachedToken(System.currentTimeMillis() / 1000.0) ?: persistence.renewalToken()
            }.getOrNull()
        }
        // Each request gets its own X-Trace-Id, separate from any trace_id inside the body.
        val builder = Request.Builder()
            .url(urlStr)
            .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .header("X-Device-Id", currentDeviceId(ctx))
            .header("X-App-Version", appVersionHeader())
            .header("X-Trace-Id", "trc_${randomHex16()}")
            .header("X-Platform", "android")
        if (!deviceToken.isNullOrBlank()) {
            builder.header("x-oki-device-token", deviceToken)
        }
        // Any exception, including a timeout, and any non-2xx status count as failure; use closes
        // the response either way.
        return runCatching {
            uploadClient.newCall(builder.build()).execute().use { response -> response.isSuccessful }
        }.getOrDefault(false)
    }

    private fun registerActivityLifecycle(application: Application) {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                addBreadcrumb("activity", "created ${activity.localClassName}")
            }
            // Together with onActivityStopped, this keeps the count the watchdog checks before
            // each ping.
            override fun onActivityStarted(activity: Activity) {
                startedActivitiesCount++
                addBreadcrumb("activity", "started ${activity.localClassName}")
            }
            override fun onActivityResumed(activity: Activity) {
                addBreadcrumb("activity", "resumed ${activity.localClassName}")
            }
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {
                // The guard keeps an unmatched stop from pushing the count below zero.
                if (startedActivitiesCount > 0) startedActivitiesCount--
                addBreadcrumb("activity", "stopped ${activity.localClassName}")
            }
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /**
     * Lookup order: the id from AndroidDeviceAuthPersistence, then a fallback id saved earlier in
     * prefs, then a new "and_" plus lowercase UUID that is saved for next time.
     */
    private fun resolveStableDeviceId(context: Context): String {
        val persisted = runCatching { AndroidDeviceAuthPersistence(context).ensureDeviceId() }.getOrNull()
        if (!persisted.isNullOrBlank()) return persisted
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val legacy = prefs.getString("fallback_device_id", null)
        if (!legacy.isNullOrBlank()) return legacy
        val fallback = "and_${UUID.randomUUID().toString().lowercase()}"
        prefs.edit().putString("fallback_device_id", fallback).apply()
        return fallback
    }

    /**
     * Any reason outside the four named ones keeps its number; for example, 99 becomes
     * "reason_99".
     */
    private fun reasonLabel(reason: Int): String = when (reason) {
        ApplicationExitInfo.REASON_CRASH -> "crash"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "native_crash"
        ApplicationExitInfo.REASON_ANR -> "anr"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "low_memory"
        else -> "reason_$reason"
    }

    /**
     * Case-insensitive substring test, so "userEmail" and "X-Auth-Token" are both treated as
     * sensitive.
     */
    private fun isSensitiveKey(key: String): Boolean {
        val lower = key.lowercase()
        return listOf("token", "secret", "password", "passcode", "authorization", "phone", "email")
            .any { lower.contains(it) }
    }

    /**
     * A new formatter is made on each call because SimpleDateFormat is not thread-safe and
     * breadcrumbs come from many threads. The output is UTC with milliseconds.
     */
    private fun isoNow(): String {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date())
    }

    /**
     * Removes the dashes from a random UUID and keeps its first 16 hex characters.
     */
    private fun randomHex16(): String = UUID.randomUUID().toString().replace("-", "").lowercase().take(16)
}
