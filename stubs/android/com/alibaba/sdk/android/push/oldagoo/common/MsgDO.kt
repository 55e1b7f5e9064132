// Stand-in for Alibaba EMAS push's MsgDO (the vendor SDK is not served here): the arrival record
// AgooInnerService fills and reports.
package com.alibaba.sdk.android.push.oldagoo.common

class MsgDO {
    @JvmField var msgIds: String? = null
    @JvmField var extData: String? = null
    @JvmField var messageSource: String? = null
    @JvmField var msgStatus: String? = null
    @JvmField var reportStr: String? = null
    @JvmField var fromPkg: String? = null
    @JvmField var fromAppkey: String? = null
    @JvmField var isStartProc: Boolean = false
    @JvmField var notifyEnable: Boolean = false
    @JvmField var errorCode: String? = null
}
