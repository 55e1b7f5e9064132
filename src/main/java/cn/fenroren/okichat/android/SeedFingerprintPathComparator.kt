/*
 * Orders manifest file entries by path ascending, independent of their listing order.
 */
package cn.fenroren.okichat.android

class SeedFingerprintPathComparator<T> : Comparator<AndroidWebManifestFileEntry> {
  override fun compare(a: AndroidWebManifestFileEntry, b: AndroidWebManifestFileEntry): Int =
    compareValues(a.path, b.path)
}
