/*
 * An action is processing, then ends completed or failed.
 */
package cn.fenroren.okichat.android

internal enum class AndroidVoiceCapabilityStage { PROCESSING, COMPLETED, FAILED }
