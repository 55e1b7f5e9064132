/*
 * Fixed set of notebook entry kinds, each paired with its lowercase wire string.
 */
package cn.fenroren.okichat.android

enum class AndroidNotebookKind(val wireValue: String) {
    IMAGE("image"),
    DOCUMENT("document"),
    EVENT("event"),
    TASK("task"),
}
