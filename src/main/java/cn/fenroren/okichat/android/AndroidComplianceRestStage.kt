/*
 * Rest stages, each tied to its raw string, plus a mapping from raw strings back to stages.
 */
package cn.fenroren.okichat.android

enum class AndroidComplianceRestStage(val rawValue: String) {
    NORMAL("normal"),
    INITIAL_SLEEP("initial_sleep"),
    USER_AGREED_REST("user_agreed_rest"),
    COAX_1("coax_1"),
    COAX_2("coax_2"),
    COAX_1_2("coax_1_2"),
    COAX_3_WOKEN("coax_3_woken");

    companion object {
        /**
         * Trims the input, then matches rawValue case-sensitively. For example, " Coax_1 ", or any
         * unknown or blank string, yields NORMAL.
         */
        fun normalizeServerStage(rawStage: String): AndroidComplianceRestStage {
            val stage = rawStage.trim()
            return entries.firstOrNull { it.rawValue == stage } ?: NORMAL
        }
    }
}
