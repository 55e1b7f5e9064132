/*
 * Little World tabs, each pairing a wire string with a display title.
 */
package cn.fenroren.okichat.android

enum class AndroidLittleWorldTab(
    val wireValue: String,
    val title: String,
) {
    CAPABILITY("capability", "能力馆"),
    GAMES("games", "游戏屋"),
    THEATER("theater", "小剧场"),
}
