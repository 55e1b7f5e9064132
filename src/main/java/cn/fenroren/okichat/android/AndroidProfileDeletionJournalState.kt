/*
 * Persisted states of a profile-deletion journal, each with its stored JSON string; an unknown
 * string maps to null.
 */
package cn.fenroren.okichat.android

enum class AndroidProfileDeletionJournalState(val wireValue: String) {
    REQUEST_RESULT_UNKNOWN("request_result_unknown"),
    TOMBSTONED("tombstoned"),
    ;

    companion object {
        fun fromWireValue(value: String): AndroidProfileDeletionJournalState? =
            entries.firstOrNull { candidate -> candidate.wireValue == value }
    }
}
