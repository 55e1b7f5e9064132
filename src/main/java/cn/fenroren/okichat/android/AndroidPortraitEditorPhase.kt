/*
 * Portrait editor phases; any value except IDLE makes isBusy true.
 */
package cn.fenroren.okichat.android

enum class AndroidPortraitEditorPhase {
    IDLE,
    LOADING,
    SAVING,
    CLEARING,
}
