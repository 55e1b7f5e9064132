// Part of the backend stand-in (see BackendStandIn): the state it keeps in memory, the accounts
// and the device tokens it issued. Each area's routes keep their own records beside these.
package cn.fenroren.okichat.backend

import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

class BackendState {
    class Account(val accountId: String) {
        val devices = ConcurrentHashMap<String, Device>()
        /** Per-area records, keyed by the area's own names. */
        val records = ConcurrentHashMap<String, Any>()
    }

    class Device(val deviceId: String, val deviceName: String, val bindingId: String, var revoked: Boolean = false)

    val accounts = ConcurrentHashMap<String, Account>()
    private val tokens = ConcurrentHashMap<String, Pair<String, String>>()
    private val random = SecureRandom()

    fun newAccount(): Account {
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        var id: String
        do {
            id = (1..8).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")
        } while (accounts.containsKey(id))
        return Account(id).also { accounts[id] = it }
    }

    /** Issues a device token for [deviceId] on [account], registering the device if it is new. */
    fun issueToken(account: Account, deviceId: String, deviceName: String): String {
        account.devices.getOrPut(deviceId) { Device(deviceId, deviceName, "bind_" + randomHex(8)) }.revoked = false
        val token = "odt_" + randomHex(24)
        tokens[token] = account.accountId to deviceId
        return token
    }

    fun revokeToken(token: String) {
        tokens.remove(token)
    }

    fun accountForToken(token: String): Account? {
        val (accountId, deviceId) = tokens[token] ?: return null
        val account = accounts[accountId] ?: return null
        return account.takeIf { it.devices[deviceId]?.revoked == false }
    }

    fun deviceForToken(token: String): Device? {
        val (accountId, deviceId) = tokens[token] ?: return null
        return accounts[accountId]?.devices?.get(deviceId)
    }

    fun randomHex(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
}
