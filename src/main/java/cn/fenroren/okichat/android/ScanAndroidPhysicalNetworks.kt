/*
 * Passes the context to the soft-AP client's synchronous scan and returns its string list.
 */
package cn.fenroren.okichat.android

internal suspend fun scanAndroidPhysicalNetworks(context: android.content.Context): List<String> {
  return AndroidPhysicalSoftApClient.scanNetworksSync(
    context = context,
  )
}
