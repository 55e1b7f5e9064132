package cn.fenroren.okichat.android

// 标签行 item 的默认值函数，始终返回 null。
internal object AndroidSettingsTabsNullKey : (Any?) -> Nothing? {
    /**
     * A null key or content type lets the lazy list use its defaults.
     */
    override fun invoke(value: Any?): Nothing? = null
}
