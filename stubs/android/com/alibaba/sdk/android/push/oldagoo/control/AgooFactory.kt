// Stand-in for Alibaba EMAS push's AgooFactory and NotifManager (the vendor SDK is not served
// here). The stand-in's channel "encrypts" a message body as Base64 (see EmasPushStandIn), and
// arrival reports are logged instead of being sent to the vendor.
package com.alibaba.sdk.android.push.oldagoo.control

import android.content.Context
import android.util.Base64
import com.alibaba.sdk.android.ams.common.logger.AmsLogger
import com.alibaba.sdk.android.push.oldagoo.common.MsgDO
import com.alibaba.sdk.android.push.oldagoo.message.MessageLocalStore

class AgooFactory private constructor(context: Context) {
    private val notifyManager = NotifManager()
    private val messageLocalStore = MessageLocalStore(context)

    fun getNotifyManager(): NotifManager = notifyManager

    fun getMessageLocalStore(): MessageLocalStore = messageLocalStore

    /** Reports the arrivals cached while offline, then forgets them. */
    fun reportCacheMsg() {
        messageLocalStore.takeReportLogs().forEach { LOGGER.i("report cached arrival $it") }
    }

    companion object {
        private val LOGGER = AmsLogger.getLogger("AgooFactory")
        private var instance: AgooFactory? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): AgooFactory =
            instance ?: AgooFactory(context.applicationContext).also { instance = it }

        /** The body as the channel sent it; null when it is not the channel's encoding. */
        @JvmStatic
        fun parseEncryptedMsg(message: String?): String? = runCatching {
            String(Base64.decode(message, Base64.NO_WRAP), Charsets.UTF_8)
        }.getOrNull()
    }
}

class NotifManager internal constructor() {
    fun report(msg: MsgDO) {
        LOGGER.i("arrival msgId=${msg.msgIds} source=${msg.messageSource} notifyEnable=${msg.notifyEnable}")
    }

    private companion object {
        val LOGGER = AmsLogger.getLogger("NotifManager")
    }
}
