package cn.fenroren.okichat.android

/**
 * Device-local location snapshot; every field is optional.
 */
data class AndroidDeviceLocationSnapshot(
    val city: String? = null,
    val district: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val display: String? = null,
    val source: String? = null,
    val updatedAtEpochMs: Long = 0,
)
