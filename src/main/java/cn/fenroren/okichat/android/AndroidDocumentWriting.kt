/*
 * Callback-based document-writing contract: results reach onComplete rather than being returned.
 */
package cn.fenroren.okichat.android

interface AndroidDocumentWriting {
  fun write(
    instruction: String,
    sourceContext: String?,
    profile: AndroidChatProfile,
    deviceName: String,
    onComplete: (AndroidDocumentWriteOutcome) -> Unit
  )
}
