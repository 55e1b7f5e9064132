/*
 * Immutable data for one anti-addiction alert, with a fresh random id by default.
 */
package cn.fenroren.okichat.android

import java.util.UUID

data class AndroidAntiAddictionAlertState(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val body: String,
    val continuousMinutes: Int,
    val isLateNight: Boolean,
)
