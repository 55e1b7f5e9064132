/*
 * Checks outgoing game commands and incoming game context JSON, and throws
 * AndroidGameContractError with a code string on any violation. validateCommand checks the
 * command's keys, type token and size, then passes the payload to validateJSONObject with the
 * command blocklist. validateContext requires an exact key set, the expected IDs, a strictly
 * rising revision, a valid phase and a valid actor, then checks publicState against the public
 * blocklist. validateJSONObject recursively limits depth, encoded size, key count and array
 * length.
 */
package cn.fenroren.okichat.android

import java.util.Locale
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject

object AndroidGenericRemoteGameContractV1 {
    /**
     * isGenericGameID rejects these IDs, but validateContext still accepts them as the expected
     * game ID.
     */
    val strictGameIDs = setOf("you-draw-i-guess", "emoji-guess", "gomoku")

    /**
     * Keys are matched after lowercasing with Locale.ROOT, so "correctAnswer" is rejected.
     */
    private val forbiddenPublicKeys = setOf(
        "answer",
        "answers",
        "correctanswer",
        "solution",
        "secret",
        "secrets",
        "opponentprivate",
        "token",
        "credential",
        "credentials",
        "userid",
        "accountid",
        "launchticket",
        "devicetoken",
        "rawstrokes",
        "imagebase64"
    )

    /**
     * Command payloads block only identity and credential keys, so keys such as "answer" are
     * allowed here but not in public state.
     */
    private val forbiddenCommandKeys = setOf(
        "token",
        "credential",
        "credentials",
        "userid",
        "accountid",
        "launchticket",
        "devicetoken"
    )

    /**
     * Both patterns need an alphanumeric first character, and only IDs may also contain ':' and
     * '+'.
     */
    private val idPattern = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9._:+-]*$")
    private val tokenPattern = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9._-]*$")

    /**
     * For example, "my.game:v2" passes, "gomoku" fails as a strict ID, and "-x" fails on its first
     * character.
     */
    fun isGenericGameID(value: String): Boolean {
        return value !in strictGameIDs &&
            value.length in 1..128 &&
            idPattern.matcher(value).matches()
    }

    fun safeToken(value: String, maximum: Int = 64): Boolean {
        return value.length in 1..maximum && tokenPattern.matcher(value).matches()
    }

    fun validateCommand(command: JSONObject) {
        val keys = command.keys().asSequence().toSet()
        // The keys must be exactly type alone, or type plus payload.
        if (keys != setOf("type") && keys != setOf("type", "payload")) {
            throw AndroidGameContractError("game.command.generic")
        }

        val type = command.optString("type", "")
        if (!safeToken(type)) {
            throw AndroidGameContractError("game.command.generic")
        }

        // The size is measured in UTF-8 bytes of the serialized JSON, so a multibyte character
        // counts more than once.
        if (command.toString().toByteArray(Charsets.UTF_8).size > 16_384) {
            throw AndroidGameContractError("game.command.generic")
        }

        if (command.has("payload")) {
            // A payload that is present but not an object, such as an array or a string, gives
            // null and throws.
            val payload = command.optJSONObject("payload")
                ?: throw AndroidGameContractError("game.command.generic.payload")
            // The payload gets a smaller 12,288-byte limit inside the 16,384-byte command limit.
            validateJSONObject(payload, 12_288, forbiddenCommandKeys, "game.command.generic.payload")
        }
    }

    fun validatePublicObject(obj: JSONObject, maximumBytes: Int, code: String) {
        validateJSONObject(obj, maximumBytes, forbiddenPublicKeys, code)
    }

    fun validateContext(
        context: JSONObject,
        expectedGameID: String,
        expectedSessionID: String,
        previousRevision: Int
    ): Int {
        // Only malformed IDs are rejected here, because strict IDs are accepted as well.
        if (!isGenericGameID(expectedGameID) && expectedGameID !in strictGameIDs) {
            throw AndroidGameContractError("context.generic.invalid")
        }
        val keys = context.keys().asSequence().toSet()
        // All seven keys must be present and no others.
        if (
            keys != setOf(
                "schemaVersion",
                "gameId",
                "gameSessionId",
                "revision",
                "phase",
                "activeActor",
                "publicState"
            )
        ) {
            throw AndroidGameContractError("context.generic.invalid")
        }
        if (context.optInt("schemaVersion", -1) != 1) throw AndroidGameContractError("context.generic.invalid")
        if (context.optString("gameId") != expectedGameID) throw AndroidGameContractError("context.generic.invalid")
        if (context.optString("gameSessionId") != expectedSessionID) throw AndroidGameContractError("context.generic.invalid")
        val revision = context.optInt("revision", -1)
        // The revision must be strictly greater; a previousRevision of 5 with a revision of 5
        // throws.
        if (revision <= previousRevision) throw AndroidGameContractError("context.generic.invalid")
        val phase = context.optString("phase", "")
        if (!safeToken(phase)) throw AndroidGameContractError("context.generic.invalid")
        val activeActor = context.optString("activeActor", "")
        if (activeActor !in setOf("user", "oki", "system", "none")) throw AndroidGameContractError("context.generic.invalid")
        val publicState = context.optJSONObject("publicState") ?: throw AndroidGameContractError("context.generic.invalid")
        // publicState is capped at 3,072 bytes, and the whole context is then capped at 4,096
        // bytes under a separate code.
        validatePublicObject(publicState, 3_072, "context.generic.publicState")
        if (context.toString().toByteArray(Charsets.UTF_8).size > 4_096) {
            throw AndroidGameContractError("context.payload.tooLarge")
        }
        return revision
    }

    private fun validateJSONObject(
        obj: JSONObject,
        maximumBytes: Int,
        forbiddenKeys: Set<String>,
        code: String,
        depth: Int = 0
    ) {
        // Depth counts nested objects, including objects inside arrays, so a ninth level of
        // nesting throws.
        if (depth > 8 || obj.toString().toByteArray(Charsets.UTF_8).size > maximumBytes) {
            throw AndroidGameContractError(code)
        }
        for ((count, key) in obj.keys().asSequence().withIndex()) {
            // The count starts at 0, so the 65th key throws.
            if (count >= 64) throw AndroidGameContractError(code)
            val normalizedKey = key.lowercase(Locale.ROOT)
            // The raw key must be a safe token, and its lowercased form must not be in the
            // blocklist.
            if (!safeToken(key) || normalizedKey in forbiddenKeys) {
                throw AndroidGameContractError(code)
            }
            when (val value = obj.get(key)) {
                is JSONObject -> validateJSONObject(value, maximumBytes, forbiddenKeys, code, depth + 1)
                is JSONArray -> {
                    // Arrays longer than 64 items throw, and only object items inside them are
                    // checked recursively.
                    if (value.length() > 64) throw AndroidGameContractError(code)
                    for (index in 0 until value.length()) {
                        val item = value.get(index)
                        if (item is JSONObject) {
                            validateJSONObject(item, maximumBytes, forbiddenKeys, code, depth + 1)
                        }
                    }
                }
            }
        }
    }
}
