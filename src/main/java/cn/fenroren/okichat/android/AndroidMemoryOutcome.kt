/*
 * Memory and portrait request results: memories, a deleted count, a portrait, a bare change
 * signal, or a failure code with a retried flag.
 */
package cn.fenroren.okichat.android

internal sealed interface AndroidMemoryOutcome {
    data class Memories(val items: List<AndroidServerMemory>) : AndroidMemoryOutcome
    data class Forgotten(val deleted: Int) : AndroidMemoryOutcome
    data class Portrait(val value: AndroidUserPortrait) : AndroidMemoryOutcome
    data object Changed : AndroidMemoryOutcome
    data class Failure(val code: String, val retried: Boolean) : AndroidMemoryOutcome
}
