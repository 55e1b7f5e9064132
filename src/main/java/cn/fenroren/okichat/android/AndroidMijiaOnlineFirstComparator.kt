/*
 * Sorts online devices before offline ones; since false sorts below true, b and a are swapped.
 */
package cn.fenroren.okichat.android

import java.util.Comparator

internal class AndroidMijiaOnlineFirstComparator : Comparator<AndroidMijiaSmartDeviceItem> {
    override fun compare(a: AndroidMijiaSmartDeviceItem, b: AndroidMijiaSmartDeviceItem): Int =
        compareValues(b.isOnline, a.isOnline)
}
