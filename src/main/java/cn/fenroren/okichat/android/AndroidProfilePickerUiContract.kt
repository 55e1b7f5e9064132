/*
 * Holds the profile picker's stateless UI rules: renderer sizing from the viewport, labels and
 * switch state from comparing the selected and current profile ids, orbit yaw from horizontal
 * drags, and a fixed list of preview profiles. No function keeps state, so callers may use them in
 * any order.
 */
package cn.fenroren.okichat.android

object AndroidProfilePickerUiContract {
    fun rendererSize(
        viewportWidthDp: Float,
        viewportHeightDp: Float,
    ): RendererSize {
        // Viewports 430dp or taller keep the full renderer size.
        if (!viewportWidthDp.isFinite() || !viewportHeightDp.isFinite() ||
            viewportWidthDp <= 0f || viewportHeightDp <= 0f || viewportHeightDp >= 430f
        ) {
            return RendererSize(widthDp = 560f, heightDp = 620f)
        }
        // Uses the tighter of the two ratios and never enlarges. For example, a 360x400dp viewport
        // gives min(1, 0.707, 0.806) = 0.707, which yields about 396x438dp.
        val scale = minOf(
            1f,
            viewportWidthDp * 1.10f / 560f,
            viewportHeightDp * 1.25f / 620f,
        )
        return RendererSize(
            widthDp = 560f * scale,
            heightDp = 620f * scale,
        )
    }

    fun primaryActionLabel(
        selectedProfileId: String,
        currentProfileId: String,
    ): String =
        if (selectedProfileId == currentProfileId) "交流中" else "切换该角色"

    /** The strip's create tile, keyed apart from every profile id. */
    fun isCreateNewTile(profileId: String): Boolean = profileId == "create-new-oki"

    /** The primary button's title: switching while another role is highlighted, else talking. */
    fun buttonTitle(canSwitch: Boolean): String = if (canSwitch) "切换该角色" else "交流中"

    fun canSwitch(
        selectedProfileId: String,
        currentProfileId: String,
    ): Boolean = selectedProfileId != currentProfileId

    fun orbitYawAfterDrag(
        currentYaw: Float,
        dragPixels: Float,
        viewportWidthPixels: Float,
    ): Float {
        // Invalid input resets the yaw to 0 rather than keeping the current value.
        if (!currentYaw.isFinite() || !dragPixels.isFinite() || viewportWidthPixels <= 0f) return 0f
        // A full-width drag turns the orbit by half a revolution.
        val delta = -(dragPixels / viewportWidthPixels) * Math.PI.toFloat()
        // A rightward drag turns negative. For example, yaw 0 with a 540px drag on a 1080px
        // viewport gives -π/2. The result is clamped to [-π, π] and does not wrap.
        return (currentYaw + delta).coerceIn(-Math.PI.toFloat(), Math.PI.toFloat())
    }

    /**
     * Copies the xiaoning profile three times with a distinct id, conversation id and name, tags
     * each as xiaoshu and groups them under that role; throws if the catalog lacks it.
     */
    fun previewProfiles(): List<AndroidPublishedProfileOption> {
        val group = requireNotNull(AndroidRoleCatalog.option("xiaoshu"))
        return listOf(
            "acceptance-draft-xiaocheng" to "小橙",
            "acceptance-draft-xiaosong" to "小松",
            "acceptance-draft-xiaoyu" to "小雨",
        ).map { (profileId, name) ->
            AndroidPublishedProfileOption(
                profile = AndroidChatProfile.xiaoning().copy(
                    profileId = profileId,
                    conversationId = "conversation-$profileId",
                    displayName = name,
                    personaContext = AndroidChatProfile.xiaoning().personaContext
                        .put("okiId", "xiaoshu")
                        .put("roleId", "xiaoshu"),
                ),
                role = group,
            )
        }
    }

    data class RendererSize(
        val widthDp: Float,
        val heightDp: Float,
    )
}
