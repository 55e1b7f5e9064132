// Stand-in for Alibaba EMAS push's CommonCallback (the vendor SDK is not served here).
package com.alibaba.sdk.android.push

interface CommonCallback {
    fun onSuccess(response: String?)
    fun onFailed(errorCode: String?, errorMessage: String?)
}
