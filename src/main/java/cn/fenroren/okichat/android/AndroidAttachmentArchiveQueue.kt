/*
 * Archives a message's attachments on a background thread and hands back an updated copy of the
 * message through a callback.
 */
package cn.fenroren.okichat.android

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object AndroidAttachmentArchiveQueue {
    /**
     * Daemon threads do not keep the process alive, and onComplete runs on one of these pool
     * threads rather than on the caller's thread.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "oki-chat-attachment-archive").apply { isDaemon = true }
    }

    fun archive(
        message: AndroidChatMessage,
        fileStore: AndroidChatAttachmentFileStore,
        onComplete: (AndroidChatMessage) -> Unit,
    ) {
        executor.execute {
            onComplete(
                message.copy(
                    attachments = message.attachments.map { attachment ->
                        AndroidAttachmentArchiveContract.archive(attachment, fileStore) ?: attachment
                    },
                ),
            )
        }
    }
}
