package cn.fenroren.okichat.android

import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Prepares a role's 3D resources as the registry lists them: the model component and the face
 * asset set. A component already installed under [cacheRoot] is taken from there; otherwise its
 * bundle is downloaded and handed to [AndroidAssetArchiveInstaller], which verifies and publishes
 * it. Requests for the same role and release join one preparation through
 * [AndroidRolePrepareCoordinator].
 */
class AndroidAssetResourceStore(
    private val cacheRoot: File,
) : AndroidRoleResourcePreparing {
    private val installer = AndroidAssetArchiveInstaller(cacheRoot)
    private val activeCalls = LinkedHashSet<Call>()

    override fun prepareRole(
        roleId: String,
        registry: AndroidAssetRegistry,
        onComplete: (AndroidPreparedRoleOutcome) -> Unit,
    ) {
        prepareRole(roleId, registry, { _, _ -> }, onComplete)
    }

    override fun prepareRole(
        roleId: String,
        registry: AndroidAssetRegistry,
        onProgress: (Double, String) -> Unit,
        onComplete: (AndroidPreparedRoleOutcome) -> Unit,
    ) {
        val role = registry.roles[roleId]
        val face = role?.let { registry.faceAssetSets[it.faceAssetSetId] }
        // A role the registry does not list fails at once, on the caller's thread.
        if (role == null || face == null) {
            onComplete(AndroidPreparedRoleOutcome.Failure("ASSET_ROLE_UNAVAILABLE"))
            return
        }
        // The key names every version involved, so a new release never joins an older run.
        val key = listOf(
            cacheRoot.absolutePath,
            roleId,
            role.resourceVersion,
            role.model.component.version,
            face.assetSetId,
            face.component.version,
        ).joinToString("|")
        if (AndroidRolePrepareCoordinator.joinOrStart(key, onProgress, onComplete)) return
        PREPARE_EXECUTOR.execute {
            // Every failure becomes a Failure outcome, so finish always runs and joined callers
            // are never left waiting. Codes raised with error() are kept.
            val outcome = runCatching { prepare(key, role, face) }.getOrElse { throwable ->
                AndroidPreparedRoleOutcome.Failure(
                    throwable.message?.takeIf { it.matches(Regex("[A-Z0-9_]+")) } ?: "ASSET_PREPARE_FAILED",
                )
            }
            AndroidRolePrepareCoordinator.finish(key, outcome)
        }
    }

    /** Cancels the downloads in flight; their preparations finish with ASSET_DOWNLOAD_CANCELED. */
    fun cancelActiveDownloads() {
        val calls = synchronized(activeCalls) { activeCalls.toList() }
        calls.forEach(Call::cancel)
    }

    private fun prepare(
        key: String,
        role: AndroidAssetRoleRecord,
        face: AndroidAssetFaceRecord,
    ): AndroidPreparedRoleOutcome {
        val model = installer.findPreparedModel(role) ?: run {
            AndroidRolePrepareCoordinator.dispatchProgress(key, 0.08, "正在下载角色模型")
            val bytes = download(role.model.component)
            AndroidRolePrepareCoordinator.dispatchProgress(key, 0.42, "正在解压并校验角色模型")
            when (val installed = installer.installModel(role, bytes)) {
                is AndroidAssetInstallOutcome.Success -> installed.value
                is AndroidAssetInstallOutcome.Failure -> return AndroidPreparedRoleOutcome.Failure(installed.code)
            }
        }
        val preparedFace = installer.findPreparedFace(face) ?: run {
            AndroidRolePrepareCoordinator.dispatchProgress(key, 0.56, "正在下载表情资源")
            val bytes = download(face.component)
            AndroidRolePrepareCoordinator.dispatchProgress(key, 0.86, "正在解压并校验表情资源")
            when (val installed = installer.installFace(face, bytes)) {
                is AndroidAssetInstallOutcome.Success -> installed.value
                is AndroidAssetInstallOutcome.Failure -> return AndroidPreparedRoleOutcome.Failure(installed.code)
            }
        }
        AndroidRolePrepareCoordinator.dispatchProgress(key, 1.0, "3D角色资源已就绪")
        return AndroidPreparedRoleOutcome.Success(
            AndroidPreparedRoleComponents(
                roleId = role.characterId,
                resourceVersion = role.resourceVersion,
                model = model,
                face = preparedFace,
            ),
        )
    }

    private fun download(component: AndroidAssetComponentRecord): ByteArray {
        val call = HTTP_CLIENT.newCall(Request.Builder().url(component.bundleUrl).get().build())
        synchronized(activeCalls) { activeCalls += call }
        try {
            call.execute().use { response ->
                if (!response.isSuccessful) error("ASSET_DOWNLOAD_HTTP_${response.code}")
                return response.body.bytes()
            }
        } catch (failure: IOException) {
            error(if (call.isCanceled()) "ASSET_DOWNLOAD_CANCELED" else "ASSET_DOWNLOAD_TRANSPORT")
        } finally {
            synchronized(activeCalls) { activeCalls -= call }
        }
    }

    private companion object {
        val HTTP_CLIENT: OkHttpClient =
            AndroidHttpClientFactory.newApiClientBuilder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build()

        /** Daemon threads, so preparations in flight do not keep the process alive. */
        val PREPARE_EXECUTOR = Executors.newFixedThreadPool(2) { runnable ->
            Thread(runnable, "oki-3d-prepare").apply { isDaemon = true }
        }
    }
}
