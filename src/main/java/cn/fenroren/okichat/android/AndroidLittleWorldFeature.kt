/*
 * Describes one little-world feature, with display text, an asset image name, a quota, and
 * optional unlock, game and manifest details.
 */
package cn.fenroren.okichat.android

data class AndroidLittleWorldFeature(
    val id: String,
    val title: String,
    val subtitle: String,
    val assetImageName: String,
    val usageInstruction: String,
    val quota: String,
    val unlockDay: Int? = null,
    val isPlayable: Boolean = true,
    val badgeText: String? = null,
    val gameId: String? = null,
    val manifestUrl: String? = null,
) {
    /**
     * The store builds this label from id and title on each read, and because it is declared in
     * the body it is left out of equals and copy.
     */
    val shortBarLabel: String get() = AndroidLittleWorldCapabilityStore.canonicalChatBarLabel(id, title)
}
