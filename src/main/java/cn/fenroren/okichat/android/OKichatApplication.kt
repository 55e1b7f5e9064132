/*
 * Sets up app-wide services when the process starts. When the system asks the app to trim memory,
 * it frees cached images and renderer sessions.
 */
package cn.fenroren.okichat.android

import android.app.Application

class OKichatApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AndroidHttpClientFactory.init(this)
        AndroidObservability.start(this)
        AndroidProactivePushCoordinator.initEmasPush(this)
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // 内存紧张或界面隐藏时清理图片内存缓存并回收渲染会话缓存。
        if (level >= TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_UI_HIDDEN) {
            AndroidChatImageCache.clearMemory()
            // The trim level is put into the reason string passed to the session cache.
            RendererWarmSessionCache.reclaimAllNow("trim_memory_$level")
        }
    }
}
