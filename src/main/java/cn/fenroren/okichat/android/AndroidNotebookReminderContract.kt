/*
 * Supplies the notification channel id and a fixed Int derived from the account, profile and task
 * ids.
 */
package cn.fenroren.okichat.android

import java.security.MessageDigest

/** Deterministic alarm identity for notebook reminders. */
object AndroidNotebookReminderContract {
    const val CHANNEL_ID = "okichat_notebook_reminders"

    fun requestCode(accountId: String, profileId: String, taskId: String): Int {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$accountId|$profileId|$taskId".toByteArray(Charsets.UTF_8))
        // Packs the first four hash bytes big-endian; masking with 0xff stops sign extension, so
        // bytes 80 00 00 01 give -2147483647.
        return ((digest[0].toInt() and 0xff) shl 24) or
            ((digest[1].toInt() and 0xff) shl 16) or
            ((digest[2].toInt() and 0xff) shl 8) or
            (digest[3].toInt() and 0xff)
    }
}
