/*
 * Names the two modes, event or task, that a notebook editor works in.
 */
package cn.fenroren.okichat.android

enum class AndroidNotebookEditorMode { EVENT, TASK }
