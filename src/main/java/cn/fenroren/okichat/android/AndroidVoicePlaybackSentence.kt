/*
 * Identifies one sentence of played speech. precedes orders two sentences by turn, then
 * generation, then sentence index, and ignores sessionId.
 */
package cn.fenroren.okichat.android

internal data class AndroidVoicePlaybackSentence(
    val sessionId: String,
    val turn: Int,
    val generation: Int,
    val sentenceIndex: Int,
) {
    fun precedes(other: AndroidVoicePlaybackSentence): Boolean {
        if (turn != other.turn) return turn < other.turn
        if (generation != other.generation) return generation < other.generation
        return sentenceIndex < other.sentenceIndex
    }
}
