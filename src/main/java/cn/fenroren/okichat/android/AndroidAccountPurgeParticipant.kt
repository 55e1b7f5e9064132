/*
 * Single-method interface, usable as a lambda, that purges data for account deletion given a
 * context and a reason.
 */
package cn.fenroren.okichat.android

import android.content.Context

fun interface AndroidAccountPurgeParticipant {
    fun purgeForAccountDeletion(
        context: Context,
        reason: String,
    )
}
