/*
 * Maps a list index to the content type of options[index]; an out-of-range index throws.
 */
package cn.fenroren.okichat.android

private class AndroidAvatarStripContentTypeAt(
    val contentType: (AndroidPublishedProfileOption) -> Any?,
    val options: List<AndroidPublishedProfileOption>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(options[index])
}
