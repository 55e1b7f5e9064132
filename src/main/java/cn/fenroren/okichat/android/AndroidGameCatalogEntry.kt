/*
 * Describes one entry in the game catalog. The raw strings for entry type and status are mapped to
 * enums through fromRaw, which never fails, because unknown values fall back to a default.
 */
package cn.fenroren.okichat.android

data class AndroidGameCatalogEntry(
    val id: String,
    val gameId: String,
    val title: String,
    val imageName: String,
    val usageInstruction: String,
    val entryType: EntryType,
    val status: Status,
    val quota: String,
    val manifestUrl: String? = null,
) {
    enum class EntryType(val rawValue: String) {
        BUNDLED("bundled"),
        REMOTE("remote");

        companion object {
            /**
             * Matching is exact and case-sensitive, so "Bundled" or any unknown value becomes
             * REMOTE.
             */
            fun fromRaw(raw: String): EntryType =
                entries.firstOrNull { it.rawValue == raw } ?: REMOTE
        }
    }

    enum class Status(val rawValue: String) {
        DEVELOPING("developing"),
        NEW("new"),
        PLAYABLE("playable"),
        HIDDEN("hidden");

        companion object {
            /**
             * Any value that is not listed, such as "beta", becomes DEVELOPING.
             */
            fun fromRaw(raw: String): Status =
                entries.firstOrNull { it.rawValue == raw } ?: DEVELOPING
        }
    }
}
