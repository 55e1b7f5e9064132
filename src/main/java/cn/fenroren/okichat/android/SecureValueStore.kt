/*
 * Declares reading, verified writing and removing of string values keyed by account.
 */
package cn.fenroren.okichat.android

interface SecureValueStore {
    fun read(account: String): String?

    fun writeVerified(
        account: String,
        value: String,
    ): Boolean

    fun remove(account: String): Boolean
}
