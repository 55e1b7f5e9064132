// Stand-in for Alibaba EMAS push's MessageLocalStore (the vendor SDK is not served here): the ids
// of messages already handed to the app, for dropping repeats, and the arrival reports not yet
// sent, kept in the app's preferences.
package com.alibaba.sdk.android.push.oldagoo.message

import android.content.Context

class MessageLocalStore internal constructor(context: Context) {
    private val preferences = context.getSharedPreferences("emas_push_stand_in_messages", Context.MODE_PRIVATE)

    fun cacheReportLog(msgId: String?, oriData: String?, status: String, source: String) {
        val logs = preferences.getStringSet(KEY_REPORTS, emptySet()).orEmpty() + "$msgId|$status|$source"
        preferences.edit().putStringSet(KEY_REPORTS, logs).apply()
    }

    internal fun takeReportLogs(): Set<String> {
        val logs = preferences.getStringSet(KEY_REPORTS, emptySet()).orEmpty()
        preferences.edit().remove(KEY_REPORTS).apply()
        return logs
    }

    fun hasMessageDuplicate(msgId: String?): Boolean =
        msgId != null && preferences.contains(DEDUP_PREFIX + msgId)

    fun addMessageForDedup(msgId: String?, message: String?, notify: String?, type: Int) {
        if (msgId == null) return
        preferences.edit().putLong(DEDUP_PREFIX + msgId, System.currentTimeMillis()).apply()
    }

    /** Forgets the ids kept for more than a week. */
    fun deleteExpiredLogs() {
        val oldest = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000
        val editor = preferences.edit()
        preferences.all.forEach { (key, value) ->
            if (key.startsWith(DEDUP_PREFIX) && (value as? Long ?: 0L) < oldest) editor.remove(key)
        }
        editor.apply()
    }

    private companion object {
        const val KEY_REPORTS = "reports"
        const val DEDUP_PREFIX = "dedup:"
    }
}
