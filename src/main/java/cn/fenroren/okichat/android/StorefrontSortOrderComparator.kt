/*
 * Orders capability items by ascending sortOrder, casting each compared element to
 * AndroidCloudCapabilityItem.
 */
package cn.fenroren.okichat.android

class StorefrontSortOrderComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o1 as AndroidCloudCapabilityItem).sortOrder, (o2 as AndroidCloudCapabilityItem).sortOrder)
    }
}
