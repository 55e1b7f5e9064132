// Stand-in for Alibaba EMAS's AmsLogger (the vendor SDK is not served here): a named logger over
// android.util.Log.
package com.alibaba.sdk.android.ams.common.logger

import android.util.Log

class AmsLogger private constructor(private val tag: String) {
    fun d(message: String) { Log.d(tag, message) }
    fun i(message: String) { Log.i(tag, message) }
    fun w(message: String) { Log.w(tag, message) }
    fun e(message: String) { Log.e(tag, message) }
    fun e(message: String, error: Throwable?) { Log.e(tag, message, error) }

    companion object {
        @JvmStatic
        fun getLogger(tag: String): AmsLogger = AmsLogger(tag)
    }
}
