/*
 * Maps the lowercase status strings used on the wire to enum values.
 */
package cn.fenroren.okichat.android

enum class AndroidProfileDeletionStatus(val wireValue: String) {
    PURGING("purging"), COMPLETED("completed"),
    FAILED_RETRYABLE("failed_retryable");

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Completed" or "" returns null.
         */
        fun fromWireValue(value: String): AndroidProfileDeletionStatus? =
            entries.firstOrNull { it.wireValue == value }
    }
}
