/*
 * Orders release manifests by packageId ascending, for a stable, repeatable sequence.
 */
package cn.fenroren.okichat.android

class SeedFingerprintPackageIdComparator<T> : Comparator<AndroidWebPackageReleaseManifest> {
  override fun compare(a: AndroidWebPackageReleaseManifest, b: AndroidWebPackageReleaseManifest): Int =
    compareValues(a.packageId, b.packageId)
}
