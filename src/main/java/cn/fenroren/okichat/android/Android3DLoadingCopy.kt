package cn.fenroren.okichat.android

/**
 * Android 3D 渲染页骨架态 / 失败重试文案。
 */
object Android3DLoadingCopy {
    /** 骨架态主文案。 */
    const val LOADING_TITLE = "3D 加载中"

    /** 失败态重试文案。 */
    const val RETRY_TITLE = "重新加载 3D 形象"
}
