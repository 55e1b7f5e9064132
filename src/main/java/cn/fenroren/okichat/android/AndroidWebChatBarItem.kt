/*
 * One chat bar entry: its package, labels, route and accent colour; release, version, icon and
 * action may be absent.
 */
package cn.fenroren.okichat.android

data class AndroidWebChatBarItem(
  val packageId: String,
  val releaseId: String? = null,
  val version: String? = null,
  val itemId: String,
  val title: String,
  val shortLabel: String,
  val route: String,
  val icon: String? = null,
  val accentHex: String,
  val barAction: String? = null,
)
