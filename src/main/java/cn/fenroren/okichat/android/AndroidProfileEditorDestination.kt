/*
 * Enumerates the profile editor's two destinations, visible only inside this module.
 */
package cn.fenroren.okichat.android

internal enum class AndroidProfileEditorDestination {
    BASICS,
    RELATIONSHIP,
}
