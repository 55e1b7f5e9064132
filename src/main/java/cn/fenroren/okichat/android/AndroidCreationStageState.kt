/*
 * Pairs each creation stage state with its camelCase wireValue string.
 */
package cn.fenroren.okichat.android

enum class AndroidCreationStageState(val wireValue: String) {
    CONTRACT_STAGED("contractStaged"),
    FIRST_FRAME_READY("firstFrameReady")
}
