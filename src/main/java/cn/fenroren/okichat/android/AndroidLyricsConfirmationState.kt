/*
 * Lyrics confirmation states with wire strings; submitting is allowed only when editable or
 * failed.
 */
package cn.fenroren.okichat.android

enum class AndroidLyricsConfirmationState(val wireValue: String) {
    EDITABLE("editable"),
    SUBMITTING("submitting"),
    CONFIRMED("confirmed"),
    FAILED("failed"),
    ;

    val canSubmit: Boolean
        get() = this == EDITABLE || this == FAILED
}
