/*
 * Callback-based memory operations for a profile, each reporting one AndroidMemoryOutcome through
 * onComplete. Portrait loading, saving and clearing must be implemented.
 */
package cn.fenroren.okichat.android

internal interface AndroidMemoryServing {
    fun loadPortrait(
        profileId: String,
        deviceName: String,
        onComplete: (AndroidMemoryOutcome) -> Unit,
    )
    /**
     * By default, reports an empty list without any request.
     */
    fun listMemories(
        profileId: String,
        deviceName: String,
        onComplete: (AndroidMemoryOutcome) -> Unit,
    ) {
        onComplete(AndroidMemoryOutcome.Memories(emptyList()))
    }
    /**
     * By default, reports one forgotten memory without any request.
     */
    fun forgetMemory(
        profileId: String,
        id: String,
        deviceName: String,
        onComplete: (AndroidMemoryOutcome) -> Unit,
    ) {
        onComplete(AndroidMemoryOutcome.Forgotten(1))
    }
    fun savePortrait(
        profileId: String,
        content: String,
        deviceName: String,
        onComplete: (AndroidMemoryOutcome) -> Unit,
    )
    fun clearPortrait(
        profileId: String,
        deviceName: String,
        onComplete: (AndroidMemoryOutcome) -> Unit,
    )
}
