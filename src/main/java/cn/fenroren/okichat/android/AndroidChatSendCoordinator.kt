/*
 * Tracks in-flight reply presentations, keyed by ticket. A call to begin stores the caller's scope
 * under a new ticket. A call to finish removes that ticket and reports whether its stored scope
 * belongs to the given profile and conversation. Invalidating drops every ticket, so any finish
 * that comes after it returns false.
 */
package cn.fenroren.okichat.android

import java.util.UUID

/**
 * 跟踪进行中的回复展示，每张票据对应开始展示时的作用域。
 */
class AndroidChatSendCoordinator {
    /** 一次回复展示的票据，默认使用随机 UUID 作为 id。 */
    data class ReplyPresentationTicket(
        val id: String = UUID.randomUUID().toString(),
    )

    /** 回复展示所属的请求、资料与会话。 */
    data class Scope(
        val requestId: String,
        val profileId: String,
        val conversationId: String,
    ) {
        /**
         * Only profile and conversation are compared, so requestId never affects the result.
         */
        fun matches(profileId: String, conversationId: String): Boolean =
            this.profileId == profileId && this.conversationId == conversationId
    }

    private val replyPresentations = linkedMapOf<ReplyPresentationTicket, Scope>()

    val activePresentationCount: Int
        get() = replyPresentations.size

    fun beginReplyPresentation(scope: Scope): ReplyPresentationTicket =
        ReplyPresentationTicket().also { ticket -> replyPresentations[ticket] = scope }

    fun finishReplyPresentation(
        ticket: ReplyPresentationTicket,
        profileId: String,
        conversationId: String,
    ): Boolean {
        // A ticket that is unknown, already finished or invalidated yields false. A known ticket
        // is removed even when its scope does not match.
        val removed = replyPresentations.remove(ticket) ?: return false
        return removed.matches(profileId, conversationId)
    }

    fun invalidateReplyPresentations() {
        replyPresentations.clear()
    }
}
