/*
 * Ignores its argument and always returns null as the content type.
 */
package cn.fenroren.okichat.android

private object AndroidAvatarStripNullContentType : (Any?) -> Any? {
    override fun invoke(items: Any?): Any? = null
}
