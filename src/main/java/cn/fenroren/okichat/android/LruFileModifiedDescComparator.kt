/*
 * Sorts files from newest to oldest modification time.
 */
package cn.fenroren.okichat.android

import java.io.File

/** 按 mtime 降序排序。 */
class LruFileModifiedDescComparator<T> : Comparator<File> {
  /**
   * lastModified is 0 for unreadable files, so those sort last.
   */
  override fun compare(a: File, b: File): Int =
    compareValues(b.lastModified(), a.lastModified())
}
