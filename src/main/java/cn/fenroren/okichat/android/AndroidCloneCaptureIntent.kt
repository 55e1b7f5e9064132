/*
 * Names the two ways a clone capture can begin: recording or uploading.
 */
package cn.fenroren.okichat.android

internal enum class AndroidCloneCaptureIntent {
    RECORD,
    UPLOAD
}
