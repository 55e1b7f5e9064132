/*
 * States of a notebook task, each with the string the store codec writes.
 */
package cn.fenroren.okichat.android

enum class AndroidNotebookTaskStatus(val wireValue: String) {
    PENDING("pending"),
    REMINDED("reminded"),
    CANCELLED("cancelled"),
}
