/*
 * Draws one settings detail tab for each lazy-list index. A tab is selected when its module equals
 * selectedModule, and it is enabled only when the module's title appears in
 * AndroidSettingsUiContract.availableDetailTabs.
 */
package cn.fenroren.okichat.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class AndroidSettingsTabItemContent(
    private val items: List<AndroidOkiDetailModule>,
    private val selectedModule: AndroidOkiDetailModule?,
    private val palette: AndroidSettingsPalette,
    private val onSelect: (AndroidOkiDetailModule) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be within items, or the list lookup throws.
        val module = items[index]
        SettingsDetailTab(
            module = module,
            selected = module == selectedModule,
            enabled = module.title in AndroidSettingsUiContract.availableDetailTabs,
            palette = palette,
            onSelect = onSelect,
        )
    }
}
