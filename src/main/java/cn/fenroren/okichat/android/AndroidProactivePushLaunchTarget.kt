/*
 * Turns a launch intent or a push extra map into a target naming the delivery, profile and
 * conversation to open. fromIntent reads the dedicated extras first. Only when a required id is
 * missing does it parse the intent's extraMap JSON string into a map and hand that map to
 * fromExtraMap. Both paths trim every value, return null when a required id is blank, and turn a
 * blank message id into null. The extra-key constants are the names fromIntent reads.
 */
package cn.fenroren.okichat.android

import android.content.Intent
import java.util.UUID
import org.json.JSONObject

internal data class AndroidProactivePushLaunchTarget(
    val deliveryId: String,
    val profileId: String,
    val conversationId: String,
    val messageId: String?,
    val nonce: String,
) {
    companion object {
        const val ACTION_OPEN_PROACTIVE_PUSH =
            "cn.fenroren.okichat.android.action.OPEN_PROACTIVE_PUSH"
        const val EXTRA_DELIVERY_ID =
            "cn.fenroren.okichat.android.extra.PUSH_DELIVERY_ID"
        const val EXTRA_PROFILE_ID =
            "cn.fenroren.okichat.android.extra.PUSH_PROFILE_ID"
        const val EXTRA_CONVERSATION_ID =
            "cn.fenroren.okichat.android.extra.PUSH_CONVERSATION_ID"
        const val EXTRA_MESSAGE_ID =
            "cn.fenroren.okichat.android.extra.PUSH_MESSAGE_ID"
        const val EXTRA_NONCE =
            "cn.fenroren.okichat.android.extra.PUSH_NONCE"

        /**
         * A null intent yields null. When the dedicated extras are complete, the extraMap string
         * is never read, so its values cannot override them.
         */
        fun fromIntent(intent: Intent?): AndroidProactivePushLaunchTarget? {
            if (intent == null) return null

            val deliveryId = intent.getStringExtra(EXTRA_DELIVERY_ID)?.trim()
            val profileId = intent.getStringExtra(EXTRA_PROFILE_ID)?.trim()
            val conversationId = intent.getStringExtra(EXTRA_CONVERSATION_ID)?.trim()
            val messageId = intent.getStringExtra(EXTRA_MESSAGE_ID)
                ?.trim()
                ?.takeIf(String::isNotBlank)
            val intentNonce = intent.getStringExtra(EXTRA_NONCE)?.trim()

            // When the fallback is taken, the intent's own message id and nonce extras are
            // dropped, because fromExtraMap builds its target from the map alone.
            if (
                deliveryId.isNullOrBlank() ||
                profileId.isNullOrBlank() ||
                conversationId.isNullOrBlank()
            ) {
                // The fallback runs only when one of the three required ids is missing or blank.
                // optString turns every non-null JSON value into a string. Any parse or build failure falls
                // through to null.
                val extraMapPayload = intent.getStringExtra("extraMap")?.trim()
                if (!extraMapPayload.isNullOrBlank()) {
                    try {
                        val json = JSONObject(extraMapPayload)
                        val extraMap = mutableMapOf<String, String?>()
                        val keys = json.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            extraMap[key] = if (json.isNull(key)) null else json.optString(key, "")
                        }
                        return fromExtraMap(extraMap)
                    } catch (_: Throwable) {
                    }
                }
                return null
            }

            return AndroidProactivePushLaunchTarget(
                deliveryId = deliveryId,
                profileId = profileId,
                conversationId = conversationId,
                messageId = messageId,
                nonce = intentNonce ?: UUID.nameUUIDFromBytes(
                    "$deliveryId:$profileId".toByteArray(),
                ).toString(),
            )
        }

        /**
         * A null or empty map gives null. A missing schema passes, but any schema value other than
         * the v1 string rejects the map, as does a blank required id.
         */
        fun fromExtraMap(extraMap: Map<String, String?>?): AndroidProactivePushLaunchTarget? {
            if (extraMap.isNullOrEmpty()) return null

            val schema = extraMap["schema"]?.trim()
            val deliveryId = extraMap["deliveryId"]?.trim()
            val profileId = extraMap["profileId"]?.trim()
            val conversationId = extraMap["conversationId"]?.trim()

            if (
                (schema != null && schema != "oki.proactive_push.v1") ||
                deliveryId.isNullOrBlank() ||
                profileId.isNullOrBlank() ||
                conversationId.isNullOrBlank()
            ) {
                return null
            }

            return AndroidProactivePushLaunchTarget(
                deliveryId = deliveryId,
                profileId = profileId,
                conversationId = conversationId,
                messageId = extraMap["messageId"]?.trim()?.takeIf(String::isNotBlank),
                nonce = UUID.nameUUIDFromBytes(
                    "$deliveryId:$profileId:${System.nanoTime()}".toByteArray(),
                ).toString(),
            )
        }
    }
}
