/*
 * Names the three account entry targets that AndroidAccountEntryClassifier can return.
 */
package cn.fenroren.okichat.android

enum class AndroidAccountEntry {
    HOME,
    CREATION,
    RESTORE,
}
