/*
 * Unit tests of AndroidProactivePushLaunchTarget's two sources: individual notification extras,
 * and a JSON object under the "extraMap" extra. Values are trimmed, and a blank value or a JSON
 * null counts as absent. A schema other than "oki.proactive_push.v1", or a missing profile or
 * conversation id, yields no target.
 */
package cn.fenroren.okichat.android

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AndroidProactivePushLaunchTargetTest {
    @Test
    fun notificationExtrasAndTheExtraMapFallbackBothGiveTheTarget() {
        val direct = AndroidProactivePushLaunchTarget.fromIntent(
            Intent()
                .putExtra(AndroidProactivePushLaunchTarget.EXTRA_DELIVERY_ID, " d1 ")
                .putExtra(AndroidProactivePushLaunchTarget.EXTRA_PROFILE_ID, "p1")
                .putExtra(AndroidProactivePushLaunchTarget.EXTRA_CONVERSATION_ID, "c1")
                .putExtra(AndroidProactivePushLaunchTarget.EXTRA_MESSAGE_ID, " "),
        )!!
        // " d1 " comes back as "d1" and the space-only message id as null, so message id is
        // optional while the other three are kept.
        assertEquals(listOf("d1", "p1", "c1", null), listOf(direct.deliveryId, direct.profileId, direct.conversationId, direct.messageId))

        // With none of the direct extras set, fromIntent falls back to parsing the extraMap JSON.
        val fallback = AndroidProactivePushLaunchTarget.fromIntent(
            Intent().putExtra("extraMap", """{"schema":"oki.proactive_push.v1","deliveryId":"d2","profileId":"p2","conversationId":"c2","messageId":"m2"}"""),
        )!!
        assertEquals(listOf("d2", "p2", "c2", "m2"), listOf(fallback.deliveryId, fallback.profileId, fallback.conversationId, fallback.messageId))
    }

    @Test
    fun nullValuesInTheExtraMapCountAsAbsent() {
        val target = AndroidProactivePushLaunchTarget.fromIntent(
            Intent().putExtra("extraMap", """{"schema":null,"deliveryId":"d3","profileId":"p3","conversationId":"c3","messageId":null}"""),
        )!!
        // A null schema is read as missing rather than foreign, and a null messageId becomes
        // Kotlin null, not the text "null".
        assertEquals(listOf("d3", "p3", "c3", null), listOf(target.deliveryId, target.profileId, target.conversationId, target.messageId))
    }

    @Test
    fun aForeignSchemaOrAMissingIdGivesNoTarget() {
        // All three ids are present, yet "other" as the schema is enough to reject the map.
        assertNull(AndroidProactivePushLaunchTarget.fromExtraMap(mapOf("schema" to "other", "deliveryId" to "d", "profileId" to "p", "conversationId" to "c")))
        // A delivery id alone is not enough: without profile and conversation ids there is no
        // target.
        assertNull(AndroidProactivePushLaunchTarget.fromIntent(Intent().putExtra(AndroidProactivePushLaunchTarget.EXTRA_DELIVERY_ID, "d")))
    }
}
