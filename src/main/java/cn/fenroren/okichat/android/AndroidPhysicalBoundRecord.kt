/*
 * Holds one physical device's binding record as an immutable data class and derives its display
 * title, readiness flags and status texts from the raw fields. Each derived property is recomputed
 * on every read, so a record made with copy() shows new values at once. The status texts come from
 * ordered when branches, where the first matching condition wins.
 */
package cn.fenroren.okichat.android

/**
 * The default for bindingId can use physicalDeviceId because Kotlin defaults may refer to earlier
 * parameters. boundAtEpochMillis is read from the clock each time a record is built without it.
 */
data class AndroidPhysicalBoundRecord(
    val physicalDeviceId: String,
    val model: String,
    val appearanceRoleId: String,
    val boundProfileId: String = "",
    val profileDisplayName: String = "",
    val isOnline: Boolean = true,
    val wakeWord: String = "嗨小奥",
    val servoEnabled: Boolean = true,
    val gyroEnabled: Boolean = true,
    val cameraEnabled: Boolean = true,
    val micEnabled: Boolean = true,
    val syncRange: String = "最近7天记录",
    val boundAtEpochMillis: Long = System.currentTimeMillis(),
    val wakeWordPinyin: String = "hai xiao ao",
    val wakeSensitivity: String = "medium",
    val bindingId: String = physicalDeviceId,
    val backendBridgeBindingId: String? = null,
    val generation: Int = 1,
    val wakeRevision: String = "rev-1",
    val motionRevision: String = "rev-1",
    val chatSyncEnabled: Boolean = true,
    val policyRevision: String = "rev-1",
    val batteryPercent: Int = 86,
    val charging: Boolean = true,
    val powerStateText: String = "待机",
    val currentWifiSsid: String = "Home_2.4G",
    val lanIp: String = "",
    val savedWifiSsids: List<String> = listOf("Home_2.4G", "iPhone"),
    val storageAvailableText: String = "—",
    val storageSubtitle: String = "已用 / 总容量",
    val locationName: String = "",
    val firmwareVersion: String = "等待实体上报",
    val latestFirmwareVersion: String = "",
    val deviceLabel: String = "",
    val lastSeenAt: String? = null,
    val cleanupStatus: String = "not_required",
    val identityStatus: String = "registered",
    val profileApplyStatus: String = "applied",
    val profileAvailableRevision: String? = "1",
    val profileAppliedRevision: String? = "1",
    val memoryApplyStatus: String? = "applied",
    val memoryAvailableSequence: String? = "1",
    val memoryAppliedSequence: String = "1",
    val memoryCoverageStatus: String? = "ready",
    val maskedAccount: String? = null,
    val receivedAt: String? = null,
    val hasLiveReport: Boolean = false,
    val wakeSupported: Boolean = true,
    val wakeStatusText: String = "设置成功",
    val otaUpdateAvailable: Boolean = false,
    val otaState: String = "idle",
    val otaTargetVersion: String? = null,
    val otaMessage: String? = null,
    val status: String = "active",
    val wifiCleanupStatus: String? = null,
) {
    // A blank label, including one made only of spaces, falls back to the model.
    val title: String get() = deviceLabel.ifBlank { model }
    val isActive: Boolean get() = status.equals("active", ignoreCase = true)
    /** Names this binding locally when the backend no longer knows it. */
    val localBindingRevocationKey: String get() = "$physicalDeviceId#$bindingId#$generation"
    // status and both cleanup fields are compared in lowercase, but identityStatus is compared
    // exactly. Revoked branches come first, so a revoked record never shows the identity message.
    // Wi-Fi cleanup outranks general cleanup: revoked with both set to "pending" gives the Wi-Fi
    // text.
    val bindingStatusText: String get() {
        val normalizedStatus = status.lowercase()
        val normalizedWifiCleanup = wifiCleanupStatus?.lowercase()
        val normalizedCleanup = cleanupStatus.lowercase()
        return when {
            normalizedStatus == "revoked" && normalizedWifiCleanup == "confirmed" -> "已解绑 · 实体已确认清网"
            normalizedStatus == "revoked" && normalizedWifiCleanup == "pending" -> "已解绑 · Wi-Fi 待实体确认"
            normalizedStatus == "revoked" && normalizedCleanup == "pending" -> "已解绑 · 等待实体清理"
            normalizedStatus == "revoked" -> "已解绑"
            identityStatus != "registered" -> "旧设备 · 需要重新登记身份"
            else -> "已绑定"
        }
    }

    // Lowercases and strips whitespace, dashes, underscores and (full-width) parentheses for model matching
    private fun String.normalizeKey(): String =
        lowercase().filter { !it.isWhitespace() && it != '-' && it != '_' && it != '（' && it != '）' && it != '(' && it != ')' }

    val hasCameraHardware: Boolean
        get() {
            // For example, model "OKI-P1 Pro" normalizes to "okip1pro" and then to "p1pro", which
            // matches. With model "P2-Cat" and role "cat", "p2cat" loses the role suffix and
            // becomes "p2".
            val normalizedModel = model.normalizeKey().removePrefix("oki")
            val normalizedRole = appearanceRoleId.normalizeKey()
            val modelWithoutRole = if (normalizedRole.isNotEmpty() && normalizedModel.endsWith(normalizedRole)) {
                normalizedModel.removeSuffix(normalizedRole)
            } else normalizedModel
            // The last two checks use the raw model string, not the normalized key.
            return modelWithoutRole in setOf("p1", "p1standard", "p1标准版", "p1pro", "p2") ||
                    model.startsWith("OKI-Station", ignoreCase = true) ||
                    model.contains("桌面陪伴舱")
        }
    // A null available revision counts as ready, whatever the applied revision is.
    val profileIsReady: Boolean get() = identityStatus == "registered" && profileApplyStatus == "applied" &&
            (profileAvailableRevision == null || profileAvailableRevision == profileAppliedRevision)
    // A coverage of "preparing" or any other unlisted value makes this false. The memory sequences
    // are not compared here.
    val dataIsReady: Boolean get() = profileIsReady && memoryApplyStatus == "applied" &&
            (memoryCoverageStatus == null || memoryCoverageStatus in setOf("ready", "needs_review"))
    val profileStatusText: String get() = when {
        profileApplyStatus == "rejected" -> "实体未能应用资料，请重试并检查实体状态"
        // Unlike profileIsReady, a null available revision is not treated as confirmed here. Such
        // a record falls to the next branch.
        profileApplyStatus == "applied" && profileAvailableRevision != null &&
            profileAvailableRevision == profileAppliedRevision -> "实体已确认应用当前资料"
        profileApplyStatus in setOf("pending", "applied") -> "等待实体应用最新资料"
        else -> "等待实体读取资料"
    }
    // "needs_review" is checked before "preparing". memoryAppliedSequence is non-null, so a null
    // available sequence fails this first branch but passes the fourth.
    val memoryStatusText: String get() = when {
        memoryCoverageStatus == "needs_review" &&
                memoryApplyStatus == "applied" && memoryAvailableSequence == memoryAppliedSequence -> "可用记忆已同步；部分历史记忆待核对，不影响绑定"
        memoryCoverageStatus == "needs_review" -> "正在同步可用记忆；部分历史记忆待核对"
        memoryCoverageStatus == "preparing" -> "记忆资料准备中，等待实体读取"
        memoryApplyStatus == "applied" && (memoryCoverageStatus == null || memoryCoverageStatus == "ready") &&
            (memoryAvailableSequence == null || memoryAvailableSequence == memoryAppliedSequence) ->
            "实体已确认应用当前可共享记忆"
        else -> "等待实体读取并确认记忆"
    }
}
