/*
 * Submits the password and chosen network name through the soft-AP client and returns its outcome.
 */
package cn.fenroren.okichat.android

import android.content.Context

import androidx.compose.runtime.MutableState

/**
 * A null network name is passed on as an empty string.
 */
internal fun submitCredentials(
    context: Context,
    pwd: String,
    wifiName: MutableState<String?>,
): AndroidSoftApSubmitOutcome = AndroidPhysicalSoftApClient.submitCredentialsWithRecoverySync(
    context,
    wifiName.value.orEmpty(),
    pwd
)
