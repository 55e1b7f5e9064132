/*
 * Turns an Android Intent into a checked target for opening a reminder chat, or into null when any
 * required part fails. fromIntent only reads the action and four string extras and passes them to
 * fromValues, which does all the checks on plain strings. A missing, blank or too-long nonce is
 * replaced by a name-based UUID built from the account, profile and task values.
 */
package cn.fenroren.okichat.android

import android.content.Intent
import java.util.UUID

/**
 * Being a data class, two targets are equal only when all four fields match, nonce included.
 */
data class AndroidAppLaunchTarget(
    val accountId: String,
    val profileId: String,
    val taskId: String,
    val nonce: String,
) {
    companion object {
        const val ACTION_OPEN_REMINDER_CHAT =
            "cn.fenroren.okichat.android.action.OPEN_REMINDER_CHAT"
        const val EXTRA_ACCOUNT_ID =
            "cn.fenroren.okichat.android.extra.TARGET_ACCOUNT_ID"
        const val EXTRA_PROFILE_ID =
            "cn.fenroren.okichat.android.extra.TARGET_PROFILE_ID"
        const val EXTRA_TASK_ID = "cn.fenroren.okichat.android.extra.TARGET_TASK_ID"
        const val EXTRA_NONCE = "cn.fenroren.okichat.android.extra.TARGET_NONCE"

        /**
         * A null intent makes every argument null, so the action check rejects it and the result
         * is null.
         */
        fun fromIntent(intent: Intent?): AndroidAppLaunchTarget? =
            fromValues(
                action = intent?.action,
                accountId = intent?.getStringExtra(EXTRA_ACCOUNT_ID),
                profileId = intent?.getStringExtra(EXTRA_PROFILE_ID),
                taskId = intent?.getStringExtra(EXTRA_TASK_ID),
                nonce = intent?.getStringExtra(EXTRA_NONCE),
            )

        internal fun fromValues(
            action: String?,
            accountId: String?,
            profileId: String?,
            taskId: String?,
            nonce: String?,
        ): AndroidAppLaunchTarget? {
            // A null or different action yields null before any extra is read.
            if (action != ACTION_OPEN_REMINDER_CHAT) return null
            // A null account id returns null at once, and a null result from normalizeAccountId
            // also rejects the target.
            val normalizedAccount = normalizeAccountId(accountId ?: return null) ?: return null
            val normalizedProfile = profileId?.trim()
                ?.takeIf(AndroidAccountManagementContract::validProfileId)
                ?: return null
            // The task id is trimmed and must then be 1 to 200 characters long, so "  t1 " becomes
            // "t1" and a blank value is rejected.
            val normalizedTask = taskId?.trim()
                ?.takeIf { it.isNotEmpty() && it.length <= 200 }
                ?: return null
            // Without a usable nonce, derive a stable one from the target itself.
            val normalizedNonce = nonce?.trim()
                ?.takeIf { it.isNotEmpty() && it.length <= 200 }
                ?: UUID.nameUUIDFromBytes(
                    "$normalizedAccount:$normalizedProfile:$normalizedTask"
                        .toByteArray(Charsets.UTF_8)
                ).toString()
            // Each field holds its trimmed value, so the UUID fallback is built from the trimmed
            // account, profile and task strings.
            return AndroidAppLaunchTarget(
                accountId = normalizedAccount,
                profileId = normalizedProfile,
                taskId = normalizedTask,
                nonce = normalizedNonce,
            )
        }
    }
}
