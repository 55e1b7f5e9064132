package cn.fenroren.okichat.android

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * 创建 preview。
 *
 * 使用静态 profiles；选择只改变本地状态，不进入 runtime。
 */
@Composable
fun AndroidProfilePickerPreview(animateCharacter: Boolean = false) {
    val context = LocalContext.current
    val profiles = remember { AndroidProfilePickerUiContract.previewProfiles() }
    // Starts with the last profile selected. previewProfiles() must return at least one entry, or
    // last() throws NoSuchElementException.
    val selectedProfileId = remember { mutableStateOf(profiles.last().profile.profileId) }
    AndroidProfilePickerScreen(
        profiles = profiles,
        selectedProfileId = selectedProfileId.value,
        animateCharacter = animateCharacter,
        onProfileSelected = remember {
            { profileId: String ->
                selectedProfileId.value = profileId
            }
        },
        onBack = remember(context) {
            {
                // 预览中返回时直接结束所在的 Activity。
                (context as? Activity)?.finish()
            }
        },
    )
}

private fun setFirstText(state: MutableState<String>, value: String) {
    state.value = value
}
private fun setComponentsState(state: MutableState<AndroidPreparedRoleComponents?>, value: AndroidPreparedRoleComponents?) {
    state.value = value
}
private fun setSecondText(state: MutableState<String>, value: String) {
    state.value = value
}
private fun setIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}
private fun setLongState(state: MutableLongState, value: Long) {
    state.longValue = value
}
private fun setCommandState(state: MutableState<RendererCommand?>, value: RendererCommand?) {
    state.value = value
}
private fun setFloatStateOne(state: MutableFloatState, value: Float) {
    state.floatValue = value
}
private fun setFloatStateTwo(state: MutableFloatState, value: Float) {
    state.floatValue = value
}
/**
 * Reading value during composition subscribes the caller to later changes.
 */
private fun readFloatState(state: State<Float>): Float = state.value
