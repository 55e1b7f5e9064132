/*
 * Immutable display data for one Mijia scene, keyed by sceneId.
 */
package cn.fenroren.okichat.android

data class AndroidMijiaSceneItem(
  val sceneId: String,
  val name: String,
  val iconName: String,
  val accentHex: String,
  val subtitle: String
)
