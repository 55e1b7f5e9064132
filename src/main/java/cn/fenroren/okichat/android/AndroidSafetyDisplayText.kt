/*
 * Maps the teen-mode flag to a safety-level label, standard when false.
 */
package cn.fenroren.okichat.android

object AndroidSafetyDisplayText {
    fun level(isTeenModeEnabled: Boolean = false): String {
        return if (isTeenModeEnabled) "青少年守护" else "标准安全"
    }
}
