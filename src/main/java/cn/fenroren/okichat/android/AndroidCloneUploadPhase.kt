/*
 * States of a clone upload: not started, in progress, or succeeded.
 */
package cn.fenroren.okichat.android

internal enum class AndroidCloneUploadPhase {
    IDLE,
    UPLOADING,
    SUCCESS
}
