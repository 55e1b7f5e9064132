package cn.fenroren.okichat.android

import androidx.compose.ui.graphics.Color
import org.json.JSONObject

/** 剧场舞台的光效、渐变与表情配置 */
data class AndroidTheaterStageVisual(
    val moodKey: String,
    val badgeLabel: String?,
    val gradientStart: Color,
    val gradientEnd: Color,
    val faceClip: String?,
    val theaterLighting: SetTheaterLighting?,
    val envLighting: JSONObject?
)
