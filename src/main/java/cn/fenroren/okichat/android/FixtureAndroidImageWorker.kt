/*
 * Simulates an image worker that, whatever action, trigger text or history it gets, completes at
 * once with one OKI message holding a single JPEG attachment already marked as uploaded. The
 * attachment fields are built so that each call yields new identifiers.
 */
package cn.fenroren.okichat.android

import java.security.MessageDigest
import java.util.UUID

class FixtureAndroidImageWorker : AndroidImageWorkerServing {
    override fun execute(
        action: AndroidServerCapabilityAction,
        fallbackActionId: String,
        triggerText: String,
        profile: AndroidChatProfile,
        history: List<AndroidChatMessage>,
        deviceName: String,
        onComplete: (AndroidImageWorkerOutcome) -> Unit,
    ) {
        // A fresh random UUID makes each URL distinct, and the asset id below draws a separate
        // UUID, so the two ids never match.
        val url = "https://api.fixture.example/generated/android-fixture-${UUID.randomUUID()}.jpg"
        // The sha256 field hashes the URL text, not any image bytes, and writes each of the 32
        // digest bytes as two lowercase hex digits, giving 64 characters; byteSize is fixed at 1.
        onComplete(
            AndroidImageWorkerOutcome.Success(
                AndroidChatMessage(
                    sender = AndroidChatSender.OKI,
                    text = "图片已完成",
                    attachments = listOf(
                        AndroidChatAttachment(
                            assetId = "fixture-${UUID.randomUUID()}",
                            kind = AndroidAttachmentKind.IMAGE,
                            mimeType = "image/jpeg",
                            byteSize = 1,
                            sha256 = MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).joinToString("") { "%02x".format(it) },
                            remoteUrl = url,
                            uploadStatus = AndroidAttachmentUploadStatus.UPLOADED,
                            source = "image_worker_fixture",
                        ),
                    ),
                ),
            ),
        )
    }
}
