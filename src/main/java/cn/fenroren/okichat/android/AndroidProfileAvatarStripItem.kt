/*
 * Renders one avatar in a lazy strip by looking up options[index] and flagging whether its profile
 * is the current one and whether it is the highlighted one; both flags can be true at once.
 */
package cn.fenroren.okichat.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.AndroidProfileAvatarStripItem(
    options: List<AndroidPublishedProfileOption>,
    index: Int,
    currentProfileId: String,
    highlightedProfileId: String,
    onHighlight: (String) -> Unit,
) {
    val option = options[index]
    val profile = option.profile
    val isCurrent = profile.profileId == currentProfileId
    val isHighlighted = profile.profileId == highlightedProfileId
    // Keyed on onHighlight and option, so the click lambda is reused across recompositions until
    // either changes; it reports this option's profile id.
    val onClick = remember(onHighlight, option) { { onHighlight(option.profile.profileId) } }
    AndroidProfileAvatarButton(
        option,
        isCurrent,
        isHighlighted,
        onClick,
    )
}
