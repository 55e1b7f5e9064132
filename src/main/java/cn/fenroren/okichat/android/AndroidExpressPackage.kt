/*
 * Holds one tracked parcel, with a random UUID id and preset text defaults for area and latest
 * tracking status.
 */
package cn.fenroren.okichat.android

import java.util.UUID

data class AndroidExpressPackage(
    val id: String = UUID.randomUUID().toString(),
    val trackingNumber: String,
    val courierName: String,
    val statusBadge: String,
    val pickupCode: String? = null,
    val destinationArea: String = "广州市",
    val latestTrackTime: String = "刚刚",
    val latestTrackDetail: String = "快件正在派送中",
)
