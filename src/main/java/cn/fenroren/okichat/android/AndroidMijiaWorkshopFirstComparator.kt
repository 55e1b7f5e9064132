/*
 * Breaks ties from the previous comparator by placing devices whose room name or own name contains
 * the literal text 工作室 before devices whose names lack it.
 */
package cn.fenroren.okichat.android

import java.util.Comparator

internal class AndroidMijiaWorkshopFirstComparator(
    private val previous: Comparator<AndroidMijiaSmartDeviceItem>
) : Comparator<AndroidMijiaSmartDeviceItem> {
    override fun compare(a: AndroidMijiaSmartDeviceItem, b: AndroidMijiaSmartDeviceItem): Int {
        val compared = previous.compare(a, b)
        if (compared != 0) return compared
        val aw = a.roomName.contains("工作室") || a.name.contains("工作室")
        val bw = b.roomName.contains("工作室") || b.name.contains("工作室")
        return compareValues(bw, aw)
    }
}
