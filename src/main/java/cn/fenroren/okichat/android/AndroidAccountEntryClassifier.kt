/*
 * Picks an account entry from session state, restore source and whether a local Oki already
 * exists.
 */
package cn.fenroren.okichat.android

object AndroidAccountEntryClassifier {
    fun classify(
        sessionState: String?,
        restoreSource: String?,
        hasExistingLocalOki: Boolean,
    ): AndroidAccountEntry {
        // A null restore source is treated as "none", so it routes only by the local flag.
        val source = restoreSource ?: "none"
        return when {
            // A "bootstrap" session outranks every other input and always leads to RESTORE.
            sessionState == "bootstrap" -> AndroidAccountEntry.RESTORE
            source == "none" -> if (hasExistingLocalOki) AndroidAccountEntry.HOME else AndroidAccountEntry.CREATION
            sessionState != "bootstrap" && source == "incomplete" -> if (hasExistingLocalOki) {
                AndroidAccountEntry.HOME
            } else {
                AndroidAccountEntry.RESTORE
            }
            source == "ready" && !hasExistingLocalOki -> AndroidAccountEntry.RESTORE
            // Any other source, such as "ready" with local data or an unknown string, goes to HOME
            // with local data, else CREATION; e.g. source "x" without local data gives CREATION.
            hasExistingLocalOki -> AndroidAccountEntry.HOME
            else -> AndroidAccountEntry.CREATION
        }
    }
}
