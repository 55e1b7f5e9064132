/*
 * Five modules, each paired with a Chinese display title.
 */
package cn.fenroren.okichat.android

enum class AndroidOkiDetailModule(val title: String) {
    PROFILE("档案"),
    VOICE("声音"),
    MEMORY("记忆"),
    CAPABILITY("能力"),
    SETTINGS("设置");

}
