/*
 * Holds one physical device's data as an immutable value: the id and appearance role are required,
 * the model has a default, and all other fields default to null.
 */
package cn.fenroren.okichat.android

data class AndroidPhysicalDevice(
    val physicalDeviceId: String,
    val model: String = "ALR-A1",
    val appearanceRoleId: String,
    val manufacturingRef: String? = null,
    val modelDisplayName: String? = null,
    val provisioningSsid: String? = null,
    val online: Boolean? = null,
    val pendingClearWifi: Boolean? = null,
)
