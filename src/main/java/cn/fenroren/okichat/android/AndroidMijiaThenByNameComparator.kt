/*
 * Passes through any nonzero result from the previous comparator; ties fall to an ascending,
 * case-sensitive comparison of device names.
 */
package cn.fenroren.okichat.android

import java.util.Comparator

internal class AndroidMijiaThenByNameComparator(
    private val previous: Comparator<AndroidMijiaSmartDeviceItem>
) : Comparator<AndroidMijiaSmartDeviceItem> {
    override fun compare(a: AndroidMijiaSmartDeviceItem, b: AndroidMijiaSmartDeviceItem): Int {
        val base = previous.compare(a, b)
        if (base != 0) return base
        return compareValues(a.name, b.name)
    }
}
