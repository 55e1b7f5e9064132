/*
 * Lyrics draft under review with its confirmation progress. It starts editable and unedited, and
 * confirmed depends only on the CONFIRMED state, not on the timestamp or accepted action.
 */
package cn.fenroren.okichat.android

data class AndroidLyricsReviewPayload(
    val draftText: String,
    val theme: String,
    val gender: String? = null,
    val userEdited: Boolean = false,
    val confirmationState: AndroidLyricsConfirmationState = AndroidLyricsConfirmationState.EDITABLE,
    val acceptedActionId: String? = null,
    val failureMessage: String? = null,
    val confirmedAtEpochMillis: Long? = null,
) {
    val confirmed: Boolean
        get() = confirmationState == AndroidLyricsConfirmationState.CONFIRMED
}
