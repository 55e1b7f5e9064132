/*
 * Lists the views a notebook can be filtered by; CHAT selects by origin rather than by kind.
 */
package cn.fenroren.okichat.android

enum class AndroidNotebookFilter { IMAGE, DOCUMENT, EVENT, TASK, CHAT }
