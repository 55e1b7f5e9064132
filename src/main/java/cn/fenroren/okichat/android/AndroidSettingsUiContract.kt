/*
 * Fixed labels and small layout and text helpers for the settings UI. The tab scroll helper
 * assumes fixed-width tabs. The appearance helpers map each mode to a title and a subtitle. The
 * device-name helper turns raw manufacturer and model strings into a display label.
 */
package cn.fenroren.okichat.android

internal object AndroidSettingsUiContract {
    val detailTabs = listOf("档案", "声音", "记忆", "能力", "设置")
    val availableDetailTabs = setOf("档案", "声音", "记忆", "能力", "设置")
    val sectionTitles = listOf("账号与陪伴权益", "权限", "外观", "安全与数据", "版本")
    const val PROFILE_DELETION_SUBTITLE = "永久删除档案、记忆和聊天记录"
    private const val DETAIL_TAB_WIDTH_DP = 88
    private const val DETAIL_TAB_SPACING_DP = 9

    /**
     * Tabs are 88 dp wide with 9 dp gaps, so one tab plus one gap takes 97 dp. The extra 9 dp
     * covers the missing trailing gap. For a width of 300 dp, 309 / 97 gives 3 visible tabs;
     * selecting index 4 starts the row at index 2, which keeps the selected tab last. The result
     * is never below 0.
     */
    fun firstVisibleDetailTabIndex(selectedIndex: Int, availableWidthDp: Int): Int {
        val visibleCount = ((availableWidthDp + DETAIL_TAB_SPACING_DP) / (DETAIL_TAB_WIDTH_DP + DETAIL_TAB_SPACING_DP))
            .coerceAtLeast(1)
        return (selectedIndex - (visibleCount - 1)).coerceAtLeast(0)
    }

    fun appearanceTitle(mode: AndroidAppearanceMode): String = when (mode) {
        AndroidAppearanceMode.LIGHT -> "白天"
        AndroidAppearanceMode.DARK -> "黑夜"
        AndroidAppearanceMode.SYSTEM -> "跟随系统"
    }

    fun appearanceSubtitle(mode: AndroidAppearanceMode): String = when (mode) {
        AndroidAppearanceMode.LIGHT -> "固定浅色界面"
        AndroidAppearanceMode.DARK -> "固定深色界面"
        AndroidAppearanceMode.SYSTEM -> "按手机外观切换"
    }

    /**
     * Blank or emulator-like models yield the emulator label. A missing or "unknown" manufacturer
     * yields the model with underscores turned into spaces. A model that already starts with the
     * manufacturer is returned as is. Otherwise "acme" and "X1" become "Acme X1".
     */
    fun deviceDisplayName(manufacturer: String, model: String): String {
        val cleanManufacturer = manufacturer.trim()
        val cleanModel = model.trim()
        val unreadableModel = cleanModel.isBlank() ||
            cleanModel.contains("sdk_gphone", ignoreCase = true) ||
            cleanModel.contains("emulator", ignoreCase = true) ||
            cleanModel.startsWith("generic", ignoreCase = true)
        if (unreadableModel) return "Android 模拟器"
        if (cleanManufacturer.isBlank() ||
            cleanManufacturer.equals("unknown", ignoreCase = true)
        ) {
            return cleanModel.replace('_', ' ')
        }
        if (cleanModel.startsWith(cleanManufacturer, ignoreCase = true)) return cleanModel
        val formattedManufacturer = cleanManufacturer.replaceFirstChar { it.titlecase() }
        return "$formattedManufacturer $cleanModel"
    }
}
