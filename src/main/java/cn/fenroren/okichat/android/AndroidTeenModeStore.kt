/*
 * Keeps per-account teen-mode settings and today's usage in SharedPreferences, and mirrors them
 * into Compose state that the UI can observe. The enabled flag and PIN also go to a
 * keystore-backed encrypted store. Each public call first runs ensureInitialized, which reloads
 * every field when the resolved account changes and rolls usage over when the calendar day
 * changes. Enable and disable go through the server when a session is active and fall back to the
 * local PIN otherwise. checkSendAllowed then applies the curfew and the daily limit that this
 * state holds.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object AndroidTeenModeStore {
    private const val PREFS_NAME = "okichat_teen_mode_prefs"
    private const val SECURE_STORE_FILE = "okichat.teen_mode.secure.v1"
    private const val SECURE_KEY_ALIAS = "cn.fenroren.okichat.android.teen-mode.aes-v1"
    private const val SECURE_KEY_PIN = "teen_pin"
    private const val SECURE_KEY_ENABLED = "teen_enabled"

    private const val KEY_ENABLED = "okichat.teenMode.enabled"
    private const val KEY_PIN_CODE = "okichat.teenMode.pinCode"
    private const val KEY_USAGE_DATE = "okichat.teenMode.usageDate"
    private const val KEY_USED_SECONDS = "okichat.teenMode.usedSeconds"
    private const val KEY_DAILY_LIMIT_SECONDS = "okichat.teenMode.dailyLimitSeconds"
    private const val KEY_CURFEW_START_HOUR = "okichat.teenMode.curfewStartHour"
    private const val KEY_CURFEW_END_HOUR = "okichat.teenMode.curfewEndHour"
    private const val KEY_SERVER_HAS_PIN = "okichat.teenMode.serverHasPin"

    /**
     * Default daily allowance: 40 * 60 = 2400 seconds. It is used until a stored or
     * server-supplied limit replaces it.
     */
    const val DAILY_LIMIT_SECONDS = 40 * 60

    /**
     * Observable mirrors of the stored values, written only inside this object. They hold defaults
     * until ensureInitialized loads them for the current account.
     */
    var isEnabledState by mutableStateOf(false)
        private set
    var usedSecondsTodayState by mutableIntStateOf(0)
        private set
    var dailyLimitSecondsConfiguredState by mutableIntStateOf(DAILY_LIMIT_SECONDS)
        private set
    var curfewStartHourState by mutableIntStateOf(22)
        private set
    var curfewEndHourState by mutableIntStateOf(6)
        private set
    var isServerSyncedState by mutableStateOf(false)
        private set

    /**
     * Cache markers: the mirrors are valid only while loadedFromPrefs is true and loadedAccountId
     * equals the resolved account. lastTurnTimestampMs exists only in memory and is cleared on
     * every reload.
     */
    private var loadedFromPrefs = false
    private var loadedAccountId: String? = null
    private var lastTurnTimestampMs: Long? = null

    /** 与服务端 Teen Mode PIN 状态对齐，账号切换时复位。 */
    private var serverHasPin = false

    /**
     * When set, it replaces the real preferences and also disables the encrypted store and the
     * live account lookup.
     */
    internal var testPrefsOverride: SharedPreferences? = null

    private fun normalizedAccountId(raw: String?): String {
        // Null, empty or whitespace-only ids all map to "anon", so signed-out use shares one
        // bucket.
        return raw?.trim()?.takeIf { it.isNotEmpty() } ?: "anon"
    }

    private fun resolvedAccountId(context: Context): String {
        // Under a test prefs override the live lookup is skipped entirely. Otherwise the test id
        // wins over the live id, and a failing lookup falls back to "anon".
        if (testPrefsOverride != null) {
            return normalizedAccountId(testAccountIdOverride)
        }
        val live = runCatching { AndroidDeviceAuthPersistence(context).accountId() }.getOrNull()
        return normalizedAccountId(testAccountIdOverride ?: live)
    }

    /**
     * Preference keys join with a dot and secure-store keys join with a colon. For example,
     * account "42" gives "okichat.teenMode.enabled.42" and "teen_enabled:42".
     */
    private fun scopedKey(baseKey: String, accountId: String): String = "$baseKey.$accountId"

    private fun scopedSecureKey(baseKey: String, accountId: String): String = "$baseKey:$accountId"

    internal var testAccountIdOverride: String? = null

    private fun prefs(context: Context): SharedPreferences {
        return testPrefsOverride
            ?: context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Returns null under a test override or when building the store throws. Callers then behave as
     * if no secure value exists.
     */
    private fun secureStore(context: Context): AndroidKeystoreValueStore? {
        if (testPrefsOverride != null) {
            return null
        }
        return runCatching {
            AndroidKeystoreValueStore(
                context.applicationContext ?: context,
                SECURE_KEY_ALIAS,
                SECURE_STORE_FILE
            )
        }.getOrNull()
    }

    /**
     * Failures are swallowed, so the preference write that usually accompanies this call can
     * succeed while the encrypted copy does not.
     */
    private fun writeSecureValue(context: Context, key: String, value: String) {
        runCatching {
            secureStore(context)?.writeVerified(key, value)
        }
    }

    private fun readSecureValue(context: Context, key: String): String? {
        return runCatching {
            secureStore(context)?.read(key)
        }.getOrNull()
    }

    /**
     * The day string uses SimpleDateFormat's default time zone, so the usage bucket rolls over at
     * the device's local midnight.
     */
    private fun formatDay(nowMillis: Long): String {
        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        return formatter.format(Date(nowMillis))
    }

    private fun ensureInitialized(context: Context, nowMillis: Long = System.currentTimeMillis()): SharedPreferences {
        val sp = prefs(context)
        val accId = resolvedAccountId(context)
        // Reloads on the first call and whenever the resolved account differs from the one last
        // loaded. Server-sync status and the turn timer restart with it.
        if (!loadedFromPrefs || loadedAccountId != accId) {
            isServerSyncedState = false
            serverHasPin = sp.getBoolean(scopedKey(KEY_SERVER_HAS_PIN, accId), false)
            lastTurnTimestampMs = null
            val secureEnabled = readSecureValue(context, scopedSecureKey(SECURE_KEY_ENABLED, accId))
            // A secure "1" or "0" takes precedence. Only when it is absent or unreadable does the
            // plain preference flag decide.
            isEnabledState = when (secureEnabled) {
                "1" -> true
                "0" -> false
                else -> sp.getBoolean(scopedKey(KEY_ENABLED, accId), false)
            }
            // Stored limits below one minute are raised to 60 seconds. Curfew hours are taken as
            // stored, with no range check.
            dailyLimitSecondsConfiguredState = sp.getInt(scopedKey(KEY_DAILY_LIMIT_SECONDS, accId), DAILY_LIMIT_SECONDS).coerceAtLeast(60)
            curfewStartHourState = sp.getInt(scopedKey(KEY_CURFEW_START_HOUR, accId), 22)
            curfewEndHourState = sp.getInt(scopedKey(KEY_CURFEW_END_HOUR, accId), 6)
            // A plain PIN copy left by older builds goes once the encrypted copy is there.
            if (readSecureValue(context, scopedSecureKey(SECURE_KEY_PIN, accId)) != null) {
                sp.edit().remove(scopedKey(KEY_PIN_CODE, accId)).apply()
            }
            loadedAccountId = accId
            loadedFromPrefs = true
        }
        // Runs on every call, not only on reload, so usage is re-read from preferences or reset to
        // 0 once the day changes.
        refreshTodayBucket(sp, accId, nowMillis)
        return sp
    }

    /** 账号变化时清空内存镜像，下次访问时重新从本地存储读取。 */
    fun resetInMemoryForAccountChange() {
        loadedFromPrefs = false
        loadedAccountId = null
        isEnabledState = false
        usedSecondsTodayState = 0
        dailyLimitSecondsConfiguredState = DAILY_LIMIT_SECONDS
        curfewStartHourState = 22
        curfewEndHourState = 6
        isServerSyncedState = false
        serverHasPin = false
        lastTurnTimestampMs = null
    }

    /**
     * The account id is resolved before anything is cleared. Clearing the preferences wipes the
     * keys of every account in this file, not only the current one.
     */
    fun clearAllOnAccountPurge(context: Context) {
        val accId = resolvedAccountId(context)
        runCatching {
            prefs(context).edit().clear().commit()
        }
        runCatching {
            val store = secureStore(context)
            // Removes the unscoped secure keys, the current account's keys and the "anon"
            // account's keys. Secure entries of other accounts stay.
            listOf(
                SECURE_KEY_ENABLED,
                SECURE_KEY_PIN,
                scopedSecureKey(SECURE_KEY_ENABLED, accId),
                scopedSecureKey(SECURE_KEY_PIN, accId),
                scopedSecureKey(SECURE_KEY_ENABLED, AndroidTeenModeStore.normalizedAccountId(null)),
                scopedSecureKey(SECURE_KEY_PIN, AndroidTeenModeStore.normalizedAccountId(null))
            ).forEach { key ->
                store?.remove(key)
            }
        }
        resetInMemoryForAccountChange()
    }

    fun isEnabled(context: Context): Boolean {
        ensureInitialized(context)
        return isEnabledState
    }

    fun usedSecondsToday(context: Context, nowMillis: Long = System.currentTimeMillis()): Int {
        ensureInitialized(context, nowMillis)
        return usedSecondsTodayState
    }

    /**
     * Integer division rounds down. For example, a limit of 2400 with 1000 seconds used gives 1400
     * / 60 = 23 minutes, and overuse is clamped to 0.
     */
    fun remainingMinutesToday(context: Context, nowMillis: Long = System.currentTimeMillis()): Int {
        ensureInitialized(context, nowMillis)
        return ((dailyLimitSecondsConfiguredState - usedSecondsTodayState) / 60).coerceAtLeast(0)
    }

    /** Teen Mode 开启期间不允许恋爱关系标签。 */
    fun allowsRomanticRelationshipTags(context: Context): Boolean = !isEnabled(context)

    /** Teen Mode 开启期间不允许充值。 */
    fun isRechargeBlocked(context: Context): Boolean = isEnabled(context)

    /**
     * A server-reported PIN counts even when no local copy exists. A local copy counts only if it
     * has exactly 4 characters.
     */
    fun hasPinConfigured(context: Context): Boolean {
        ensureInitialized(context)
        if (serverHasPin) {
            return true
        }
        val accId = resolvedAccountId(context)
        val stored =
            readSecureValue(context, scopedSecureKey(SECURE_KEY_PIN, accId))
                ?: prefs(context).getString(scopedKey(KEY_PIN_CODE, accId), null)
        return stored?.length == 4
    }

    /**
     * Reads the encrypted PIN first and the plain preference copy second, then compares it with
     * the trimmed input.
     */
    fun verifyPin(context: Context, pin: String): Boolean {
        ensureInitialized(context)
        val accId = resolvedAccountId(context)
        val current =
            readSecureValue(context, scopedSecureKey(SECURE_KEY_PIN, accId))
                ?: prefs(context).getString(scopedKey(KEY_PIN_CODE, accId), null)
        if (current.isNullOrEmpty()) {
            return !serverHasPin
        }
        return current == pin.trim()
    }

    /**
     * Server values overwrite the local settings and are persisted under the current account's
     * keys.
     */
    fun applyServerPolicy(
        context: Context,
        policy: AndroidComplianceServerPolicy,
        nowMillis: Long = System.currentTimeMillis()
    ) {
        val sp = ensureInitialized(context, nowMillis)
        val accId = resolvedAccountId(context)
        isServerSyncedState = true
        serverHasPin = policy.teenHasPin
        isEnabledState = policy.teenModeEnabled
        dailyLimitSecondsConfiguredState = policy.teenDailyLimitSeconds.coerceAtLeast(60)
        curfewStartHourState = policy.teenCurfewStartHour
        curfewEndHourState = policy.teenCurfewEndHour
        // The bucket is refreshed before taking the maximum, so a new day resets to 0 first. Local
        // usage is never lowered by a smaller server count: local 900 and server 600 keep 900.
        refreshTodayBucket(sp, accId, nowMillis)
        usedSecondsTodayState = maxOf(usedSecondsTodayState, policy.teenUsedSecondsToday)
        sp.edit()
            .putBoolean(scopedKey(KEY_ENABLED, accId), isEnabledState)
            .putBoolean(scopedKey(KEY_SERVER_HAS_PIN, accId), serverHasPin)
            .putInt(scopedKey(KEY_DAILY_LIMIT_SECONDS, accId), dailyLimitSecondsConfiguredState)
            .putInt(scopedKey(KEY_CURFEW_START_HOUR, accId), curfewStartHourState)
            .putInt(scopedKey(KEY_CURFEW_END_HOUR, accId), curfewEndHourState)
            .putInt(scopedKey(KEY_USED_SECONDS, accId), usedSecondsTodayState)
            .apply()
        // Only the enabled flag goes to the secure store here. The PIN itself is not part of the
        // policy.
        writeSecureValue(context, scopedSecureKey(SECURE_KEY_ENABLED, accId), if (isEnabledState) "1" else "0")
    }

    fun enableTeenMode(context: Context, pin: String, nowMillis: Long = System.currentTimeMillis()): Pair<Boolean, String?> {
        val trimmedPin = pin.trim()
        // Accepts exactly four ASCII digits after trimming. For example, " 1234 " passes, while
        // "12a4" and "12345" fail.
        if (trimmedPin.length != 4 || trimmedPin.any { it !in '0'..'9' }) {
            return false to "请设置 4 位纯数字青少年守护密码。"
        }
        val sp = ensureInitialized(context, nowMillis)
        val accId = resolvedAccountId(context)
        // The PIN is kept only in the keystore-encrypted store; a plain copy from older builds is removed.
        sp.edit()
            .remove(scopedKey(KEY_PIN_CODE, accId))
            .putBoolean(scopedKey(KEY_ENABLED, accId), true)
            .apply()
        writeSecureValue(context, scopedSecureKey(SECURE_KEY_ENABLED, accId), "1")
        writeSecureValue(context, scopedSecureKey(SECURE_KEY_PIN, accId), trimmedPin)
        isEnabledState = true
        // Refreshing here makes usedSecondsTodayState match today's bucket when the mode turns on.
        refreshTodayBucket(sp, accId, nowMillis)
        return true to null
    }

    fun disableTeenMode(context: Context, pin: String): Pair<Boolean, String?> {
        val sp = ensureInitialized(context)
        val accId = resolvedAccountId(context)
        // Verification runs before anything is written, so a wrong PIN leaves the mode unchanged.
        val verified = verifyPin(context, pin)
        if (!verified) {
            return false to "密码不正确，请由监护人输入正确的 4 位守护密码。"
        }
        sp.edit().putBoolean(scopedKey(KEY_ENABLED, accId), false).apply()
        writeSecureValue(context, scopedSecureKey(SECURE_KEY_ENABLED, accId), "0")
        isEnabledState = false
        return true to null
    }

    /**
     * 有有效会话时通过服务端开启青少年模式；否则回退到本地 PIN。
     */
    fun enableTeenModeRemote(
        context: Context,
        pin: String,
        onComplete: (success: Boolean, error: String?) -> Unit
    ) {
        ensureInitialized(context)
        val trimmedPin = pin.trim()
        if (trimmedPin.length != 4 || trimmedPin.any { it !in '0'..'9' }) {
            onComplete(false, "请设置 4 位纯数字青少年守护密码。")
            return
        }
        val accId = resolvedAccountId(context)
        val hasRemote = AndroidComplianceSafetyCenter.hasActiveSession(context)
        if (hasRemote) {
            AndroidComplianceSafetyCenter.updateTeenModeOnServer(
                context,
                "enable",
                trimmedPin
            ) { ok, policy, err ->
                if (!ok) {
                    onComplete(false, err)
                    return@updateTeenModeOnServer
                }
                // After the server accepts, the PIN is stored locally in encrypted form, so
                // offline verification can use it later.
                prefs(context).edit().remove(scopedKey(KEY_PIN_CODE, accId)).apply()
                writeSecureValue(context, scopedSecureKey(SECURE_KEY_PIN, accId), trimmedPin)
                if (policy != null) {
                    applyServerPolicy(context, policy)
                } else {
                    // With no policy in the reply, the local enable path writes the enabled flag
                    // and the PIN again and refreshes usage.
                    enableTeenMode(context, trimmedPin)
                }
                onComplete(true, null)
            }
            return
        }
        val local = enableTeenMode(context, trimmedPin)
        onComplete(local.first, local.second)
    }

    fun disableTeenModeRemote(
        context: Context,
        pin: String,
        onComplete: (success: Boolean, error: String?) -> Unit
    ) {
        ensureInitialized(context)
        val trimmedPin = pin.trim()
        if (trimmedPin.length != 4 || trimmedPin.any { it !in '0'..'9' }) {
            onComplete(false, "请输入 4 位纯数字青少年守护密码。")
            return
        }
        val accId = resolvedAccountId(context)
        val hasRemote = AndroidComplianceSafetyCenter.hasActiveSession(context)
        if (hasRemote) {
            AndroidComplianceSafetyCenter.updateTeenModeOnServer(
                context,
                "disable",
                trimmedPin
            ) { ok, policy, err ->
                if (!ok) {
                    onComplete(false, err)
                    return@updateTeenModeOnServer
                }
                if (policy != null) {
                    applyServerPolicy(context, policy)
                } else {
                    // Without a policy, only the enabled flag is cleared. The stored PIN and
                    // serverHasPin stay as they are.
                    prefs(context).edit().putBoolean(scopedKey(KEY_ENABLED, accId), false).apply()
                    writeSecureValue(context, scopedSecureKey(SECURE_KEY_ENABLED, accId), "0")
                    isEnabledState = false
                }
                onComplete(true, null)
            }
            return
        }
        // Offline, an account whose PIN lives on the server cannot be switched off locally.
        if (serverHasPin) {
            onComplete(false, "当前账号已绑定云端守护密码，请联网后验证密码关闭。")
            return
        }
        val local = disableTeenMode(context, trimmedPin)
        onComplete(local.first, local.second)
    }

    /**
     * Each turn is charged the real gap in seconds since the previous turn, clamped to 15–120. The
     * first turn after a reload is charged 30.
     */
    fun recordActiveInteractionTurn(context: Context, nowMillis: Long = System.currentTimeMillis()) {
        val sp = ensureInitialized(context, nowMillis)
        val accId = resolvedAccountId(context)
        val last = lastTurnTimestampMs
        // Examples: a gap of 10 s counts as 15, a gap of 45 s counts as 45, and a gap of 5 min
        // counts as 120.
        val deltaSeconds = if (last != null) {
            ((nowMillis - last) / 1000L).toInt().coerceIn(15, 120)
        } else {
            30
        }
        usedSecondsTodayState += deltaSeconds
        lastTurnTimestampMs = nowMillis
        sp.edit().putInt(scopedKey(KEY_USED_SECONDS, accId), usedSecondsTodayState).apply()
    }

    fun recordActiveCallSeconds(context: Context, seconds: Int = 60, nowMillis: Long = System.currentTimeMillis()) {
        val sp = ensureInitialized(context, nowMillis)
        val accId = resolvedAccountId(context)
        // Charges at least one second per call. It also resets the turn timer, so the next chat
        // turn measures its gap from the call.
        usedSecondsTodayState += seconds.coerceAtLeast(1)
        lastTurnTimestampMs = nowMillis
        sp.edit().putInt(scopedKey(KEY_USED_SECONDS, accId), usedSecondsTodayState).apply()
    }

    /**
     * Returns null when sending is allowed, or a message explaining the block. The curfew is
     * checked before the daily limit.
     */
    fun checkSendAllowed(context: Context, nowMillis: Long = System.currentTimeMillis()): String? {
        ensureInitialized(context, nowMillis)
        if (!isEnabledState) return null

        val calendar = Calendar.getInstance()
        calendar.timeInMillis = nowMillis
        val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
        val curfewStart = curfewStartHourState
        val curfewEnd = curfewEndHourState
        // When start > end the window wraps past midnight. With 22 and 6, hours 23 and 5 are
        // inside and hour 6 is outside. When start ≤ end it is [start, end); with equal hours no
        // hour matches.
        val inCurfew = if (curfewStart > curfewEnd) {
            currentHour >= curfewStart || currentHour < curfewEnd
        } else {
            currentHour >= curfewStart && currentHour < curfewEnd
        }
        if (inCurfew) {
            val startStr = curfewStart.toString().padStart(2, '0')
            val endStr = curfewEnd.toString().padStart(2, '0')
            return "现在已经是夜间休息时段（${startStr}:00 - 次日 ${endStr}:00），青少年模式已自动开启夜间守护，早点睡个好觉吧，明天我们再接着聊～"
        }

        // The block applies once used seconds reach the limit. For example, a limit of 2400 blocks
        // at 2400 used.
        if (usedSecondsTodayState >= dailyLimitSecondsConfiguredState) {
            val limitMinutes = (dailyLimitSecondsConfiguredState / 60).coerceAtLeast(1)
            return "今天的 ${limitMinutes} 分钟青少年模式陪伴时长已经用完啦，先放下手机休息一下眼睛、去喝杯水吧，明天见！"
        }
        return null
    }

    /**
     * Writes a new date with zero usage whenever the stored date differs from today, including
     * when no date was stored yet.
     */
    private fun refreshTodayBucket(sp: SharedPreferences, accId: String, nowMillis: Long) {
        val today = formatDay(nowMillis)
        val bucketKey = scopedKey(KEY_USAGE_DATE, accId)
        val usedKey = scopedKey(KEY_USED_SECONDS, accId)
        val storedDay = sp.getString(bucketKey, null)
        if (storedDay != today) {
            sp.edit()
                .putString(bucketKey, today)
                .putInt(usedKey, 0)
                .apply()
            usedSecondsTodayState = 0
        } else {
            usedSecondsTodayState = sp.getInt(usedKey, 0)
        }
    }

    /**
     * Runs the prefs clear before installing the new override, so a non-null context clears
     * whatever store the previous override, or the real file, points to.
     */
    internal fun resetForTest(
        context: Context? = null,
        prefsOverride: SharedPreferences? = null,
        accountIdOverride: String? = null
    ) {
        if (context != null) {
            prefs(context).edit().clear().apply()
        }
        // Installs the overrides and restores every in-memory field to the same defaults used by
        // resetInMemoryForAccountChange.
        testPrefsOverride = prefsOverride
        testAccountIdOverride = accountIdOverride
        loadedFromPrefs = false
        loadedAccountId = null
        isEnabledState = false
        usedSecondsTodayState = 0
        dailyLimitSecondsConfiguredState = DAILY_LIMIT_SECONDS
        curfewStartHourState = 22
        curfewEndHourState = 6
        isServerSyncedState = false
        serverHasPin = false
        lastTurnTimestampMs = null
    }
}
