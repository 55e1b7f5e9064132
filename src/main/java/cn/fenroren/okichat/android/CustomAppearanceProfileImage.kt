/*
 * Wraps a role profile's full image as a composable lambda, drawn full-size with the role's
 * display name as its accessibility description.
 */
package cn.fenroren.okichat.android

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale

internal class CustomAppearanceProfileImage(
    private val profile: AndroidCreationRoleProfile,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // ContentScale.Crop fills the whole box and trims any overflow instead of leaving empty
        // bands.
        AndroidCreationAssetImage(
            assetName = profile.fullImageAssetName,
            contentDescription = profile.role.displayName,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    }
}
