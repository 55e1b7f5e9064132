/*
 * Holds a summary of game state: phase, actors, winner, counters and scores, defaulting to null or
 * zero.
 */
package cn.fenroren.okichat.android

data class AndroidGameContextSnapshot(
    val phase: String? = null,
    val activeActor: String? = null,
    val winner: String? = null,
    val moveCount: Int = 0,
    val roundIndex: Int = 0,
    val userScore: Int = 0,
    val okiScore: Int = 0,
    val streak: Int = 0,
)
