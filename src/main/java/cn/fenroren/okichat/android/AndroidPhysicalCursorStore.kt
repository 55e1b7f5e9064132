/*
 * String key-value store for cursors, where put reports its result as a Boolean.
 */
package cn.fenroren.okichat.android

interface AndroidPhysicalCursorStore {
    operator fun get(key: String): String?
    fun put(key: String, value: String): Boolean
    fun remove(key: String)
}
