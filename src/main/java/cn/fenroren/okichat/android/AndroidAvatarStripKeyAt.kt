/*
 * Maps a list index to the key of options[index]; an out-of-range index throws.
 */
package cn.fenroren.okichat.android

private class AndroidAvatarStripKeyAt(
    val key: (AndroidPublishedProfileOption) -> Any,
    val options: List<AndroidPublishedProfileOption>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(options[index])
}
