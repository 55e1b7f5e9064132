/*
 * Orders release candidates oldest access first, for least-recently-used eviction.
 */
package cn.fenroren.okichat.android

/** LRU 排序：最后访问时间小的排在前面。 */
class LruLastAccessComparator<T> : Comparator<ReleaseCandidate> {
  override fun compare(a: ReleaseCandidate, b: ReleaseCandidate): Int =
    compareValues(a.lastAccessMs, b.lastAccessMs)
}
