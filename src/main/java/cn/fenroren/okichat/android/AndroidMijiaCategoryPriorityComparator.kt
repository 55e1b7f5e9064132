/*
 * Orders device items by a previous comparator first; only on its tie does the item whose category
 * gets the higher sortDevicesPri value come earlier.
 */
package cn.fenroren.okichat.android

import java.util.Comparator

internal class AndroidMijiaCategoryPriorityComparator(
    private val previous: Comparator<AndroidMijiaSmartDeviceItem>
) : Comparator<AndroidMijiaSmartDeviceItem> {
    override fun compare(a: AndroidMijiaSmartDeviceItem, b: AndroidMijiaSmartDeviceItem): Int {
        val compared = previous.compare(a, b)
        if (compared != 0) return compared
        val catA = AndroidMijiaSmartHomeStore.sortDevicesPri(a.category)
        val catB = AndroidMijiaSmartHomeStore.sortDevicesPri(b.category)
        return compareValues(catB, catA)
    }
}
