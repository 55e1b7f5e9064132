/*
 * Resolves a cleaned QR value into a physical device through the store, passing the profile id,
 * the role key and the target voice gender.
 */
package cn.fenroren.okichat.android

import android.content.Context

internal class ResolveQrDeviceStep(
    private val context: Context,
    private val clean: String,
    private val profile: AndroidChatProfile,
    private val expectedRoleKey: String,
    private val targetVoiceGender: String,
    private val roleId: String
) {
    suspend operator fun invoke(): Result<AndroidPhysicalDevice> =
        AndroidPhysicalDataStore.resolveQrDeviceSync(
            context,
            clean,
            profile.profileId,
            expectedRoleKey.ifBlank { roleId },
            targetVoiceGender
        )
}
