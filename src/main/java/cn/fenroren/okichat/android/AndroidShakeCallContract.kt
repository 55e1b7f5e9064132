/*
 * Returns a spoken line by index; floorMod wraps any index, including negative ones, into the
 * list's range.
 */
package cn.fenroren.okichat.android

internal object AndroidShakeCallContract {
    fun line(index: Int): String {
        return lines[Math.floorMod(index, lines.size)]
    }

    private val lines = listOf(
        "你别摆弄手机了,我都快晕了",
        "头好晕……让我缓缓好不好",
    )
}
