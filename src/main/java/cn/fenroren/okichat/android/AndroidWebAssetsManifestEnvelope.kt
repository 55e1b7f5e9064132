/*
 * Holds a manifest's top-level fields: schema version, account and sandbox settings, the package
 * release list, and optional chat bar items.
 */
package cn.fenroren.okichat.android

data class AndroidWebAssetsManifestEnvelope(
  val schemaVersion: Int,
  val littleWorldContainerEnabled: Boolean? = null,
  val executionEnv: String,
  val accountRole: String,
  val sandboxDeveloperId: String,
  val hidePublicOperationalModules: Boolean,
  val sandboxHallOverridden: Boolean? = null,
  val sandboxReadyHint: String? = null,
  val clientBuild: Int? = null,
  val packages: List<AndroidWebPackageReleaseManifest>,
  val chatBarItems: List<AndroidWebChatBarItem>? = null,
)
