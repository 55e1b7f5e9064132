/*
 * Seven mood kinds; each selects its lines and animation preset.
 */
package cn.fenroren.okichat.android

enum class AndroidOkiMoodKind {
    EXCITED,
    BRIGHT,
    CALM,
    WISTFUL,
    SLEEPY,
    DOWN,
    LONELY,
}
