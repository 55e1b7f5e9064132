/*
 * Holds one theater scenario's texts, roles, gradient colors and optional mood and dialect codes,
 * and builds the strings shown while it plays. formattedRolePairLine strips known name markers
 * from okiRole and the "你" prefix from userRole, then joins both sides with a spaced bar.
 * turnStatusText picks one of two fixed strings.
 */
package cn.fenroren.okichat.android

import androidx.compose.ui.graphics.Color

data class AndroidTheaterScenario(
    val id: String,
    val actTitle: String,
    val name: String,
    val tag: String,
    val okiRole: String,
    val userRole: String,
    val synopsis: String,
    val openingLine: String,
    val colorStart: Color,
    val colorEnd: Color,
    val lightingMood: String? = null,
    val dialectCode: String? = null
) {

    /**
     * 格式：`<名字>：<角色> | 你：<角色>`，冒号左侧为 displayName（为空时用“小奥”）。
     */
    fun formattedRolePairLine(displayName: String): String {
        // A blank or whitespace-only displayName falls back to "小奥", so the stripping below also
        // targets that name. The spaced variants are replaced before the unspaced ones, and
        // replace removes matches anywhere in the text, not only at the start.
        val safeName = displayName.trim().ifEmpty { "小奥" }

        // 1. 剥离 okiRole 里的名字前缀（比如“小奥 · ”、“小奥：”、“OKI ·”等），
        // 只留下角色描述
        val cleanOkiRole = okiRole
            .replace("小奥 · ", "").replace("小奥·", "")
            .replace("小奥 饰演 ", "").replace("小奥饰演", "")
            .replace("小奥：", "")
            .replace("OKI · ", "").replace("OKI·", "")
            .replace("OKI 饰演 ", "").replace("OKI饰演", "")
            .replace("OKI：", "")
            .replace("$safeName · ", "").replace("$safeName·", "")
            .replace("$safeName：", "")
            .trim()

        // 2. 组装左侧：名字 + 冒号 + 角色描述
        val left = "$safeName：$cleanOkiRole"

        // 3. 去掉右侧用户角色的“你”前缀
        val cleanUserRole = userRole.removePrefix("你 · ").removePrefix("你·").removePrefix("你：").trim()
        val right = "你：$cleanUserRole"

        // Example: displayName "", okiRole "小奥 · 侦探" and userRole "你 · 助手" give "小奥：侦探  |  你：助手".
        return "$left  |  $right"
    }

    /**
     * displayName is not used here; the result depends only on isUserTurn.
     */
    fun turnStatusText(displayName: String, isUserTurn: Boolean): String {
        return if (isUserTurn) {
            "轮到你接戏啦（直接开口说话）"
        } else {
            "正在演绎台词…"
        }
    }

    companion object {
        const val SCENE_CUE_TIP =
            "对话中提到天气或场景词（如“下雨”、“星空”、“海边”、“咖啡馆”），" +
                    "3D 背后的剧场背景会自动生图切换"
    }
}
