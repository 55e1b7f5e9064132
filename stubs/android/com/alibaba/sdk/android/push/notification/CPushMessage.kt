// Stand-in for Alibaba EMAS push's CPushMessage (the vendor SDK is not served here): a
// pass-through message as the receiver gets it.
package com.alibaba.sdk.android.push.notification

class CPushMessage(
    val messageId: String?,
    val title: String?,
    val content: String?,
)
