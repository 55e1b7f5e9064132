/*
 * Keeps, for each role, a small JSON pointer file under the cache root that names the active model
 * file and face asset directory, and rebuilds prepared components from it. commit checks the
 * components against their bundle.json and asset_set.json, writes the pointer through a temporary
 * file and a move, then reloads it through load and restores the earlier bytes if the result
 * differs. load checks the pointer's schema and identities, keeps its paths inside the cache root
 * and cross-checks the same metadata files. A memory cache shared by every instance, stamped with
 * the pointer's modification time, lets repeat loads skip parsing, while the locking is per
 * instance.
 */
package cn.fenroren.okichat.android

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.Charsets
import org.json.JSONObject

class AndroidActiveRoleResourceStore(
    private val cacheRoot: File,
) {

    /**
     * Any failure returns null: an unknown role, bad JSON, a failed require or a path leaving the
     * root all throw inside runCatching and end at getOrNull.
     */
    @Synchronized
    fun load(
        roleId: String,
    ): AndroidPreparedRoleComponents? {
        return runCatching {
            require(roleId in AndroidRoleCatalog.roleIds)
            val pointer = pointerFile(roleId)
            if (!pointer.isFile) {
                return@runCatching null
            }
            // The canonical root is part of the key, so stores on different roots do not share
            // entries in the common cache.
            val cacheKey = "${cacheRoot.canonicalPath}|$roleId"
            val pointerModified = pointer.lastModified()
            val cached = memoryCache[cacheKey]
            // A cached entry is reused only while the pointer's timestamp is unchanged and its
            // model file and face directory still exist, so deleting either forces a full reparse.
            if (
                cached != null &&
                cached.first == pointerModified &&
                cached.second.model.modelFile.isFile &&
                cached.second.face.root.isDirectory
            ) {
                return@runCatching cached.second
            }
            val json = JSONObject(pointer.readText())
            require(json.getInt("schemaVersion") == SCHEMA_VERSION)
            require(json.getString("roleId") == roleId)
            val resourceVersion = json.getString("resourceVersion").safeIdentity()
            val modelVersion = json.getString("modelVersion").safeIdentity()
            val faceAssetSetId = json.getString("faceAssetSetId").safeIdentity()
            val faceVersion = json.getString("faceVersion").safeIdentity()
            val modelFile = resolveOwned(json.getString("modelPath"))
            val faceRoot = resolveOwned(json.getString("facePath"))
            require(modelFile.isFile && faceRoot.isDirectory)

            // The bundle root is two levels above the model file: a model at bundle/dir/file reads
            // bundle/bundle.json, and a missing grandparent fails requireNotNull.
            val bundleRoot = requireNotNull(modelFile.parentFile?.parentFile)
            val modelMetadata = JSONObject(File(bundleRoot, "bundle.json").readText())
            require(modelMetadata.getString("schema") == "okichat.model_component.v1")
            require(modelMetadata.getString("roleId") == roleId)
            require(modelMetadata.getString("modelVersion") == modelVersion)

            val faceMetadata = JSONObject(File(faceRoot, "asset_set.json").readText())
            require(faceMetadata.getString("schema") == "okichat.face_asset_set.component.v1")
            require(faceMetadata.getString("assetSetId") == faceAssetSetId)
            require(faceMetadata.getString("version") == faceVersion)

            AndroidPreparedRoleComponents(
                roleId = roleId,
                resourceVersion = resourceVersion,
                model = AndroidPreparedModel(
                    roleId = roleId,
                    version = modelVersion,
                    modelFile = modelFile,
                ),
                face = AndroidPreparedFace(
                    assetSetId = faceAssetSetId,
                    version = faceVersion,
                    root = faceRoot,
                ),
            ).also { memoryCache[cacheKey] = pointerModified to it }
        }.getOrNull()
    }

    /**
     * Returns true only when the written pointer loads back as the same components; any thrown
     * failure yields false.
     */
    @Synchronized
    fun commit(
        components: AndroidPreparedRoleComponents,
    ): Boolean {
        return runCatching {
            require(components.roleId in AndroidRoleCatalog.roleIds)
            validatePrepared(components)
            // Stored paths are relative with '/' separators, which is the form resolveOwned
            // accepts on load.
            val modelPath = relativeOwned(components.model.modelFile)
            val facePath = relativeOwned(components.face.root)
            val pointer = JSONObject()
                .put("schemaVersion", SCHEMA_VERSION)
                .put("roleId", components.roleId)
                .put("resourceVersion", components.resourceVersion.safeIdentity())
                .put("modelVersion", components.model.version.safeIdentity())
                .put("modelPath", modelPath)
                .put("faceAssetSetId", components.face.assetSetId.safeIdentity())
                .put("faceVersion", components.face.version.safeIdentity())
                .put("facePath", facePath)

            require(cacheRoot.exists() || cacheRoot.mkdirs())
            val destination = pointerFile(components.roleId)
            // The old pointer bytes are kept so a failed read-back can restore them.
            val previous = if (destination.isFile) destination.readBytes() else null
            writeAtomically(
                target = destination,
                bytes = pointer.toString().toByteArray(Charsets.UTF_8),
            )
            // Without this eviction, load could return the old entry, since the new pointer can
            // carry the same lastModified value as the old one.
            memoryCache.remove("${cacheRoot.canonicalPath}|${components.roleId}")
            // load is synchronized on this same instance, and JVM monitors are reentrant, so this
            // nested call does not block.
            val committed = AndroidHomeResourceUpdateContract.sameComponents(
                load(components.roleId),
                components,
            )
            // Roll back to the previous pointer when the written one does not load back identically.
            if (!committed) {
                // Evicts whatever the failed read-back may have cached before the old pointer is
                // restored or the new one deleted.
                memoryCache.remove("${cacheRoot.canonicalPath}|${components.roleId}")
                if (previous == null) {
                    destination.delete()
                } else {
                    writeAtomically(destination, previous)
                }
            }
            committed
        }.getOrDefault(false)
    }

    private fun pointerFile(roleId: String): File {
        return File(cacheRoot, ".active-${roleId}-v1.json")
    }

    /**
     * Canonical paths resolve symlinks and dot segments before the prefix check; the added
     * separator rejects the root itself and siblings such as root-other.
     */
    private fun relativeOwned(file: File): String {
        val root = cacheRoot.canonicalFile
        val candidate = file.canonicalFile
        require(candidate.path.startsWith(root.path + File.separator))
        require(candidate.exists())
        return root.toPath().relativize(candidate.toPath()).toString().replace(File.separatorChar, '/')
    }

    /**
     * Rejects blank, absolute, backslash, empty, "." and ".." segments before resolving; for
     * example "a//b" fails on its blank segment, and the canonical prefix check still catches a
     * symlink leading outside.
     */
    private fun resolveOwned(relativePath: String): File {
        require(relativePath.isNotBlank())
        require(!relativePath.startsWith('/'))
        require(!relativePath.contains('\\'))
        relativePath.split('/').forEach { require(it.isNotBlank() && it != "." && it != "..") }
        val root = cacheRoot.canonicalFile
        val candidate = File(root, relativePath).canonicalFile
        require(candidate.path.startsWith(root.path + File.separator))
        return candidate
    }

    /**
     * Runs the same metadata checks as load, so a pointer is only written for components that
     * would pass them.
     */
    private fun validatePrepared(
        components: AndroidPreparedRoleComponents,
    ) {
        require(components.model.roleId == components.roleId)
        val modelBundle = requireNotNull(components.model.modelFile.parentFile?.parentFile)
        val modelMetadata = JSONObject(File(modelBundle, "bundle.json").readText())
        require(modelMetadata.getString("schema") == "okichat.model_component.v1")
        require(modelMetadata.getString("roleId") == components.roleId)
        require(modelMetadata.getString("modelVersion") == components.model.version)
        val faceMetadata = JSONObject(File(components.face.root, "asset_set.json").readText())
        require(faceMetadata.getString("schema") == "okichat.face_asset_set.component.v1")
        require(faceMetadata.getString("assetSetId") == components.face.assetSetId)
        require(faceMetadata.getString("version") == components.face.version)
    }

    /**
     * The temporary file sits beside the pointer in cacheRoot, and the sync flushes its bytes to
     * disk before the move replaces the target.
     */
    private fun writeAtomically(target: File, bytes: ByteArray) {
        val temporary = File(cacheRoot, ".${target.name}.tmp")
        FileOutputStream(temporary).use { output ->
            output.write(bytes)
            output.fd.sync()
        }
        // Fall back to a plain replacing move where atomic moves are unsupported.
        runCatching {
            Files.move(
                temporary.toPath(),
                target.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        }.getOrElse {
            Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * Accepts 1 to 160 characters of letters, digits, '.', '_' or '-'; "1.0.2" passes, "v 1" fails
     * on the space, and isLetterOrDigit also admits non-ASCII letters.
     */
    private fun String.safeIdentity(): String {
        require(isNotBlank() && length <= 160)
        require(all { it.isLetterOrDigit() || it == '.' || it == '_' || it == '-' })
        return this
    }

    private companion object {
        const val SCHEMA_VERSION = 1
        /**
         * Maps "canonicalRoot|roleId" to the pointer timestamp and the components built from it.
         */
        val memoryCache = ConcurrentHashMap<String, Pair<Long, AndroidPreparedRoleComponents>>()
    }
}
