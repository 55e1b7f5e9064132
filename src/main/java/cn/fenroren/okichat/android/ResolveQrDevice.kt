/*
 * Suspending wrapper that returns the data store's QR device lookup result unchanged.
 */
package cn.fenroren.okichat.android

import android.content.Context

internal suspend fun resolveQrDevice(context: Context, cleaned: String): Result<AndroidPhysicalDevice> =
    AndroidPhysicalDataStore.resolveQrDeviceSync(context, cleaned)
