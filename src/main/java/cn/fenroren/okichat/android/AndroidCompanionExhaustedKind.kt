/*
 * Names the three quota kinds, text, image and voice, that can be exhausted.
 */
package cn.fenroren.okichat.android

enum class AndroidCompanionExhaustedKind {
    TEXT,
    IMAGE,
    VOICE,
}
