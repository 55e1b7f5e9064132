/*
 * Hashes bytes to lowercase hex, reduces a URL to a scheme-host-port origin, and turns manifest
 * JSON into an AndroidGameManifestV2. The three functions share no state. Parsing rejects an
 * unsupported schema version or a game ID other than the caller's, then fills defaults for missing
 * fields.
 */
package cn.fenroren.okichat.android

import java.net.URI
import java.security.MessageDigest

import org.json.JSONArray
import org.json.JSONObject

object AndroidGameManifestVerifier {

    fun sha256(data: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(data)
        // Each byte becomes two lowercase hex digits, so the result is always 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    fun origin(urlStr: String): String? {
        return try {
            val uri = URI(urlStr)
            // A URI with no scheme or no host, such as a relative path, yields null.
            val scheme = uri.scheme?.lowercase() ?: return null
            val host = uri.host?.lowercase() ?: return null
            val port = uri.port
            // Default ports for the scheme are left out of the origin
            if (port == -1 || (scheme == "https" && port == 443) || (scheme == "http" && port == 80)) {
                "$scheme://$host"
            } else {
                "$scheme://$host:$port"
            }
        } catch (e: Throwable) {
            // Malformed input makes the URI constructor throw, and that is reported as null.
            null
        }
    }

    fun parseAndValidateManifest(jsonStr: String, expectedGameID: String): AndroidGameManifestV2 {
        val obj = JSONObject(jsonStr)
        val schemaVersion = obj.optInt("schemaVersion", -1)
        // Only schema versions 1 and 2 pass; a missing field defaults to -1 and is rejected.
        if (schemaVersion < 1 || schemaVersion >= 3) {
            throw AndroidGameContractError("manifest.schemaVersion")
        }

        val gameId = obj.optString("gameId")
        if (gameId != expectedGameID) {
            throw AndroidGameContractError("manifest.gameId.mismatch")
        }

        val manifestId = obj.optString("manifestId", "manifest-$gameId")
        val releaseId = obj.optString("releaseId", "rel-1")
        val version = obj.optString("version", "1.0.0")
        val entryPoint = obj.optString("entryPoint", "index.html")

        // A missing files array gives an empty list, but an entry that is not an object makes
        // getJSONObject throw.
        val filesArray = obj.optJSONArray("files") ?: JSONArray()
        val files = buildList {
            for (i in 0 until filesArray.length()) {
                val fileObj = filesArray.getJSONObject(i)
                val path = fileObj.optString("path")
                val sha256 = fileObj.optString("sha256")
                val bytes = fileObj.optLong("bytes", 0L)
                add(AndroidGameManifestFileRecord(path, sha256, bytes))
            }
        }

        val signatureRaw = obj.optString("signature")
        // A blank or absent signature is stored as null.
        val signature = if (signatureRaw.isNotBlank()) signatureRaw else null

        return AndroidGameManifestV2(
            schemaVersion = schemaVersion,
            manifestId = manifestId,
            gameId = gameId,
            version = version,
            releaseId = releaseId,
            entryPoint = entryPoint,
            files = files,
            signature = signature
        )
    }
}
