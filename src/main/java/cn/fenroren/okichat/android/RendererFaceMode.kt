/*
 * Face modes, each carrying the lowercase string sent for it.
 */
package cn.fenroren.okichat.android

enum class RendererFaceMode(val wireValue: String) {
    PRESERVE("preserve"),
    DEFAULT("default"),
    EXPLICIT("explicit"),
}
