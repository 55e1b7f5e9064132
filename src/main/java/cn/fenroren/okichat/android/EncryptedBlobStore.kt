/*
 * Byte storage by key, where writes and removals report success as a Boolean.
 */
package cn.fenroren.okichat.android

interface EncryptedBlobStore {
    fun writeVerified(key: String, value: ByteArray): Boolean
    fun read(key: String): ByteArray?
    fun remove(key: String): Boolean
}
