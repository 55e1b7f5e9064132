/*
 * Applies a life-facts coach result only while its request revision is still the latest: it clears
 * the checking flag and stores the result.
 */
package cn.fenroren.okichat.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal fun applyCheckLifeFactsResult(
    requestRevision: Int,
    outcome: AndroidLifeFactsCoachResult,
    coachRequestRevision: MutableIntState,
    coachChecking: MutableState<Boolean>,
    coachResult: MutableState<AndroidLifeFactsCoachResult?>
) {
    // A stale reply, for example revision 3 while the state holds 4, is dropped, and checking
    // stays true.
    if (requestRevision != coachRequestRevision.intValue) return
    coachChecking.value = false
    // 完整条目不展示提示；只有缺失字段时才展示软性教练结果。
    coachResult.value = outcome.takeUnless { coachResult ->
        coachResult.complete || coachResult.missing.isEmpty()
    }
}
