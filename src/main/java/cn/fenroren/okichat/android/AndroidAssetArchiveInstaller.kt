/*
 * Installs downloaded model and face components into a versioned on-disk cache, and also finds,
 * checks and evicts them. An install checks the download's size and digests and decrypts it if
 * marked encrypted. It then unpacks the zip into a unique staging directory, validates the
 * contents against the role or face record, writes a small seal file, and moves staging into
 * models/<characterId>/<version> or faces/<assetSetId>/<version>. Lookups trust a matching seal
 * and otherwise revalidate the directory and reseal it. Work on one destination is serialized
 * through a process-wide lock map, and every failure becomes a code string in
 * AndroidAssetInstallOutcome.Failure.
 */
package cn.fenroren.okichat.android

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipInputStream
import org.json.JSONObject

/**
 * Staging directories, installed components and the .active- manifests read by eviction all live
 * under cacheRoot.
 */
class AndroidAssetArchiveInstaller(private val cacheRoot: File) {
    fun installModel(
        role: AndroidAssetRoleRecord,
        downloadedBytes: ByteArray
    ): AndroidAssetInstallOutcome<AndroidPreparedModel> = runInstall("model") {
        val destination = File(
            cacheRoot,
            "models/${role.characterId}/${role.model.component.version}"
        )
        withDestinationLock(destination) {
            // Checked again under the lock, so an install of the same version that finished first
            // is returned as is and the new bytes are never unpacked.
            findPreparedModel(role)?.let { return@withDestinationLock it }
            // Throws a code on size, digest or archive problems; on success the caller owns the
            // returned staging directory and must publish or delete it.
            val staging = extractVerified(
                "model",
                role.characterId,
                role.model.component,
                downloadedBytes
            )
            try {
                validateModel(staging, role)
                // The seal is written before the move so the published directory arrives complete
                // with its seal; the two paths given here only set fileCount to 2.
                writeCommittedSeal(
                    staging,
                    role.model.glbSha256,
                    setOf("bundle.json", "model/${role.characterId}.glb")
                )
                publishImmutable(staging, destination)
                // Reading back through findPreparedModel checks the seal at its final location and
                // builds the result from it.
                findPreparedModel(role) ?: error("MODEL_COMPONENT_MISSING")
            } catch (throwable: Throwable) {
                // Any failure after extraction removes staging, so aborted installs leave no
                // .staging- directories counting toward diskUsageBytes.
                staging.deleteRecursively()
                throw throwable
            }
        }
    }

    fun installFace(
        face: AndroidAssetFaceRecord,
        downloadedBytes: ByteArray
    ): AndroidAssetInstallOutcome<AndroidPreparedFace> = runInstall("face") {
        val destination = File(
            cacheRoot,
            "faces/${face.assetSetId}/${face.component.version}"
        )
        withDestinationLock(destination) {
            findPreparedFace(face)?.let { return@withDestinationLock it }
            val staging = extractVerified(
                "face",
                face.assetSetId,
                face.component,
                downloadedBytes
            )
            try {
                validateFace(staging, face)
                // Unlike the model, the face seal counts every regular file present, which
                // validateFace has just matched to the manifests plus all frame files.
                val committedFiles = regularRelativeFiles(staging)
                writeCommittedSeal(
                    staging,
                    face.closureSha256,
                    committedFiles
                )
                publishImmutable(staging, destination)
                findPreparedFace(face) ?: error("FACE_COMPONENT_MISSING")
            } catch (throwable: Throwable) {
                staging.deleteRecursively()
                throw throwable
            }
        }
    }

    /**
     * A seal with the expected digest, the right file count and non-empty bundle.json and .glb is
     * accepted without rehashing the model.
     */
    fun findPreparedModel(role: AndroidAssetRoleRecord): AndroidPreparedModel? {
        val root = File(
            cacheRoot,
            "models/${role.characterId}/${role.model.component.version}"
        )
        val model = File(root, "model/${role.characterId}.glb")
        val committedFiles = listOf("bundle.json", "model/${role.characterId}.glb")
        if (verifyCommittedSeal(root, role.model.glbSha256, committedFiles)) {
            return AndroidPreparedModel(
                role.characterId,
                role.model.component.version,
                model
            )
        }
        if (model.isFile) {
            // Without a usable seal, full validation decides, including the SHA-256 of the .glb;
            // any exception counts as not prepared.
            val validated = runCatching { validateModel(root, role) }.isSuccess
            if (validated) {
                // Resealing is best effort: a write failure is ignored and the validated model is
                // still returned, so the next lookup repeats full validation.
                runCatching {
                    writeCommittedSeal(
                        root,
                        role.model.glbSha256,
                        committedFiles.toSet()
                    )
                }
                return AndroidPreparedModel(
                    role.characterId,
                    role.model.component.version,
                    model
                )
            }
        }
        return null
    }

    fun findPreparedFace(face: AndroidAssetFaceRecord): AndroidPreparedFace? {
        val root = File(
            cacheRoot,
            "faces/${face.assetSetId}/${face.component.version}"
        )
        // Only the asset set manifest and one manifest per package are checked for presence here;
        // frame files are covered only by the seal's file count.
        val committedFiles =
            listOf("asset_set.json") + face.packageNames.map { "${it}_manifest.json" }
        if (verifyCommittedSeal(root, face.closureSha256, committedFiles)) {
            return AndroidPreparedFace(
                face.assetSetId,
                face.component.version,
                root
            )
        }
        if (root.isDirectory) {
            val validated = runCatching { validateFace(root, face) }.isSuccess
            if (validated) {
                runCatching {
                    // The reseal counts the files actually on disk, not the shorter committedFiles
                    // list above.
                    val committedFiles = regularRelativeFiles(root)
                    writeCommittedSeal(
                        root,
                        face.closureSha256,
                        committedFiles
                    )
                }
                return AndroidPreparedFace(
                    face.assetSetId,
                    face.component.version,
                    root
                )
            }
        }
        return null
    }

    /** Recursively measures the bundle cache. Used for bounded LRU decisions. */
    fun diskUsageBytes(): Long {
        // Counts every regular file under cacheRoot, including staging directories, seal files and
        // active manifests.
        if (!cacheRoot.exists()) return 0L
        return cacheRoot.walkTopDown()
            .filter { it.isFile }
            .sumOf { it.length() }
    }

    /**
     * Evicts least-recently-used model directories, oldest first, while the
     * cache exceeds [maxBytes]. Roles in [exemptRoleIds] are never evicted.
     *
     * Model directories live under `models/<characterId>/<version>/`.
     * On eviction, the role's active manifest is also deleted and face
     * component versions no longer referenced by a remaining active manifest
     * are removed.
     *
     * Returns the list of evicted role IDs.
     */
    fun evictLRUIfNeeded(maxBytes: Long, exemptRoleIds: Set<String>): List<String> {
        var usedBytes = diskUsageBytes()
        // When usage is already within maxBytes, nothing is read or deleted.
        if (usedBytes <= maxBytes) return emptyList()
        if (!cacheRoot.isDirectory) return emptyList()

        // Only files directly in cacheRoot are matched; for example .active-x-v1.json qualifies,
        // while the same name in a subdirectory does not.
        val activeManifestFiles = (cacheRoot.listFiles() ?: emptyArray())
            .filter { it.isFile && it.name.startsWith(".active-") && it.name.endsWith("-v1.json") }

        // A manifest that is unreadable or lacks roleId is dropped here, so it is neither deleted
        // nor protects any face version below; missing face fields default to empty strings.
        val roleToManifest = activeManifestFiles.mapNotNull { manifest ->
            runCatching {
                val json = JSONObject(manifest.readText())
                val roleId = json.getString("roleId")
                val faceAssetSetId = json.optString("faceAssetSetId", "")
                val faceVersion = json.optString("faceVersion", "")
                Triple(roleId, manifest, Pair(faceAssetSetId, faceVersion))
            }.getOrNull()
        }

        // Age-based ordering (oldest first).
        val modelsDir = File(cacheRoot, "models")
        val modelLastModified = roleToManifest.associate { it.first to it.second.lastModified() }

        // Candidates are manifest role IDs plus every directory name under models, deduplicated
        // and minus exempt IDs. Roles with a manifest sort by the manifest's modification time,
        // others by their model directory's; File.lastModified reports 0 for a missing file, so
        // such entries sort first.
        val candidates = (roleToManifest.map { it.first } +
            (modelsDir.listFiles()?.filter { it.isDirectory }?.map { it.name } ?: emptyList()))
            .distinct()
            .filterNot { it in exemptRoleIds }
            .sortedBy { modelLastModified[it] ?: File(modelsDir, it).lastModified() }

        val evicted = mutableListOf<String>()

        val manifestByRole = roleToManifest.associateBy { it.first }.toMutableMap()

        for (roleId in candidates) {
            // Checked before each eviction and usage is re-measured after it, so eviction stops as
            // soon as the cache is within maxBytes.
            if (usedBytes <= maxBytes) break

            // Removing the entry from manifestByRole also drops its face reference from the set
            // built next.
            manifestByRole.remove(roleId)?.second?.delete()

            File(modelsDir, roleId).deleteRecursively()

            // Only face pairs with both asset set ID and version non-blank are kept; exempt roles
            // keep their entries, so their faces survive.
            val activeFaceIds = manifestByRole.values
                .mapNotNull { (_, _, face) -> face.takeIf { it.first.isNotBlank() && it.second.isNotBlank() } }
                .toSet()

            val facesDir = File(cacheRoot, "faces")
            // Every faces/<assetSetId>/<version> directory not in that set is deleted, not only
            // the evicted role's face. For example, with one remaining manifest pointing at (a,
            // 2), faces/a/1 and faces/b/2 are removed and faces/a/2 stays.
            facesDir.listFiles()?.filter { it.isDirectory }?.forEach { assetSetDir ->
                val assetSetId = assetSetDir.name
                assetSetDir.listFiles()?.filter { it.isDirectory }?.forEach { versionDir ->
                    val version = versionDir.name
                    if (!activeFaceIds.contains(Pair(assetSetId, version))) {
                        versionDir.deleteRecursively()
                    }
                }
            }

            evicted.add(roleId)
            // Re-walks the whole cache, as the face sweep frees an amount of space not known in
            // advance.
            usedBytes = diskUsageBytes()
        }

        return evicted
    }

    /**
     * Records only the digest, a count of expected files and a timestamp; no file contents are
     * hashed here. The seal sits at the component root and is excluded by regularRelativeFiles, so
     * it never counts toward fileCount.
     */
    private fun writeCommittedSeal(
        root: File,
        sha256: String,
        expectedFiles: Set<String>
    ) {
        val seal = JSONObject()
            .put("schema", 1)
            .put("sha256", sha256)
            .put("fileCount", expectedFiles.size)
            .put("committedAtMs", System.currentTimeMillis())
        File(root, COMMITTED_SEAL_FILE).writeText(
            seal.toString(),
            Charsets.UTF_8
        )
    }

    /**
     * Accepts only schema 1, the exact expected digest string, a positive file count, non-empty
     * required files, and an exact match between fileCount and the files now present. For example,
     * a model seal with fileCount 2 fails once a third file appears in the directory.
     */
    private fun verifyCommittedSeal(
        root: File,
        expectedSha256: String,
        requiredPaths: List<String>
    ): Boolean {
        val seal = File(root, COMMITTED_SEAL_FILE)
        if (!seal.isFile) return false
        val json = runCatching {
            JSONObject(seal.readText(Charsets.UTF_8))
        }.getOrNull() ?: return false
        if (json.optInt("schema", -1) != 1) return false
        if (json.optString("sha256", "") != expectedSha256) return false
        val fileCount = json.optInt("fileCount", -1)
        if (fileCount <= 0) return false
        if (requiredPaths.any { relative ->
                val file = File(root, relative)
                !file.isFile || file.length() <= 0L
            }
        ) return false
        // A symlink or other non-regular entry makes regularRelativeFiles throw, which is read as
        // false.
        return runCatching {
            val files = regularRelativeFiles(root)
            files.size == fileCount
        }.getOrDefault(false)
    }

    private fun extractVerified(
        kind: String,
        identity: String,
        component: AndroidAssetComponentRecord,
        downloadedBytes: ByteArray
    ): File {
        // Components marked encrypted are decrypted before extraction;
        // otherwise the downloaded bytes are the raw zip archive.
        // Verification order:
        //   1) downloaded size
        //   2) downloaded sha256
        //   3) decrypt (if encrypted) → plaintext zip
        //   4) zip sha256
        if (downloadedBytes.size.toLong() != component.sizeBytes) {
            // sizeBytes and encryptedSha256 describe the downloaded bytes whether or not the
            // component is encrypted.
            error("ENCRYPTED_SIZE_MISMATCH")
        }
        if (sha256(downloadedBytes) != component.encryptedSha256) {
            error("ENCRYPTED_SHA_MISMATCH")
        }
        // Decryption is delegated to AndroidAssetCrypto; its output must then hash to zipSha256.
        val zipBytes = if (component.encrypted) {
            AndroidAssetCrypto.decrypt(downloadedBytes)
        } else {
            downloadedBytes
        }
        if (sha256(zipBytes) != component.zipSha256) error("ZIP_SHA_MISMATCH")
        if (!cacheRoot.exists() && !cacheRoot.mkdirs()) {
            error("CACHE_UNAVAILABLE")
        }
        // The random UUID keeps concurrent or leftover staging directories for the same component
        // version apart.
        val staging = File(
            cacheRoot,
            ".staging-$kind-$identity-${component.version}-${UUID.randomUUID()}"
        )
        if (!staging.mkdirs()) error("STAGING_UNAVAILABLE")
        try {
            extractZip(zipBytes, staging)
            return staging
        } catch (throwable: Throwable) {
            staging.deleteRecursively()
            throw throwable
        }
    }

    /**
     * Streams entries into root while capping the entry count and the total decompressed bytes
     * across all entries; any breach throws, and extractVerified deletes the partial output.
     */
    private fun extractZip(bytes: ByteArray, root: File) {
        // Canonical paths resolve .. and symlinks, so the prefix check below compares real
        // locations.
        val rootCanonical = root.canonicalFile
        var entries = 0
        var expandedBytes = 0L
        ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                entries += 1
                if (entries > MAX_ARCHIVE_ENTRIES) error("ZIP_ENTRY_LIMIT")
                // A directory entry such as assets/ becomes assets before the checks.
                val name = entry.name.removeSuffix("/")
                if (!isSafeRelativePath(name)) error("ZIP_UNSAFE_PATH")
                val output = File(root, name).canonicalFile
                // Requiring the root plus a separator as prefix rejects both root itself and
                // siblings: with root /c/s, /c/s/a passes while /c/s2/a fails.
                if (!output.path.startsWith(rootCanonical.path + File.separator)) {
                    error("ZIP_PATH_TRAVERSAL")
                }
                if (entry.isDirectory) {
                    if (!output.exists() && !output.mkdirs()) {
                        error("ZIP_DIRECTORY_FAILED")
                    }
                    zip.closeEntry()
                    continue
                }
                val parent = requireNotNull(output.parentFile)
                if (!parent.exists() && !parent.mkdirs()) {
                    error("ZIP_DIRECTORY_FAILED")
                }
                FileOutputStream(output).use { destination ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = zip.read(buffer)
                        if (read < 0) break
                        // Counts decompressed bytes actually read rather than sizes claimed in the
                        // zip headers.
                        expandedBytes += read.toLong()
                        if (expandedBytes > MAX_EXPANDED_BYTES) {
                            error("ZIP_EXPANDED_LIMIT")
                        }
                        destination.write(buffer, 0, read)
                    }
                }
                zip.closeEntry()
            }
        }
        // An archive with no entries is rejected here; one holding only directories passes and
        // then fails validation for lack of its manifest.
        if (entries <= 0) error("ZIP_EMPTY")
    }

    /**
     * Cross-checks bundle.json against the role record and the real .glb: schema, role, both
     * version fields, path, size and SHA-256. It then requires that no other file exists, and last
     * runs GlbPreflight.inspect on the model.
     */
    private fun validateModel(root: File, role: AndroidAssetRoleRecord) {
        val bundle = File(root, "bundle.json")
        val model = File(root, "model/${role.characterId}.glb")
        if (!bundle.isFile || !model.isFile) error("MODEL_COMPONENT_MISSING")
        // Missing keys or malformed JSON throw JSONException, whose message is not an uppercase
        // code, so runInstall reports MODEL_INSTALL_FAILED.
        val json = JSONObject(bundle.readText())
        if (json.getString("schema") != "okichat.model_component.v1") {
            error("MODEL_SCHEMA_MISMATCH")
        }
        if (json.getString("roleId") != role.characterId) error("MODEL_ROLE_MISMATCH")
        if (json.getString("resourceVersion") != role.model.component.version) {
            error("MODEL_VERSION_MISMATCH")
        }
        if (json.getString("modelVersion") != role.model.component.version) {
            error("MODEL_VERSION_MISMATCH")
        }
        if (json.getString("modelPath") != "model/${role.characterId}.glb") {
            error("MODEL_PATH_MISMATCH")
        }
        if (json.getLong("modelSizeBytes") != model.length()) {
            error("MODEL_SIZE_MISMATCH")
        }
        val bundledSha = json.getString("modelSha256").lowercase(Locale.ROOT)
        // The bundled value is lowercased, so a match needs role.model.glbSha256 in lowercase hex,
        // the form sha256() produces.
        if (bundledSha != role.model.glbSha256) error("MODEL_SHA_MISMATCH")
        // Hashes the whole file; this is the costly step that a valid seal lets findPreparedModel
        // skip.
        if (sha256(model) != role.model.glbSha256) error("MODEL_SHA_MISMATCH")
        val publicRelatives = regularRelativeFiles(root)
        if (publicRelatives != setOf("bundle.json", "model/${role.characterId}.glb")) {
            error("MODEL_UNEXPECTED_FILES")
        }
        if (!GlbPreflight.inspect(model).isValid) error("MODEL_GLTF_PREFLIGHT")
    }

    /**
     * Checks asset_set.json against the face record, then walks both package manifests to gather
     * clip IDs and frame names, and finally demands that the directory hold exactly the manifests
     * and the named frames.
     */
    private fun validateFace(root: File, face: AndroidAssetFaceRecord) {
        val manifest = File(root, "asset_set.json")
        if (!manifest.isFile) error("FACE_MANIFEST_MISSING")
        val json = JSONObject(manifest.readText())
        if (json.getString("schema") != "okichat.face_asset_set.component.v1") {
            error("FACE_SCHEMA_MISMATCH")
        }
        if (json.getString("assetSetId") != face.assetSetId) {
            error("FACE_IDENTITY_MISMATCH")
        }
        if (json.getString("version") != face.component.version) {
            error("FACE_VERSION_MISMATCH")
        }
        if (json.getString("framePoolRoot") != ".") error("FACE_ROOT_MISMATCH")
        if (json.getString("closureSha256").lowercase(Locale.ROOT) != face.closureSha256) {
            error("FACE_CLOSURE_MISMATCH")
        }
        val packages = json.getJSONArray("packages")
        // Exactly two packages are accepted, and manifestCount must agree.
        if (packages.length() != 2 || json.getInt("manifestCount") != 2) {
            error("FACE_PACKAGE_COUNT")
        }
        val manifestPackageNames = (0 until packages.length()).map {
            packages.getJSONObject(it).getString("name")
        }
        // Order matters: the list must equal face.packageNames element by element, and the names
        // must be distinct.
        if (manifestPackageNames != face.packageNames ||
            manifestPackageNames.toSet().size != manifestPackageNames.size
        ) {
            error("FACE_PACKAGE_SET")
        }
        val observeIds = setOf(
            "observe_left",
            "observe_right",
            "observe_up",
            "observe_down",
            "observe_search"
        )
        val manifestObserveIds = json.getJSONArray("observeClipIds")
        if ((0 until manifestObserveIds.length())
                .map { manifestObserveIds.getString(it) }
                .toSet() != observeIds) {
            error("FACE_OBSERVE_SET")
        }
        val frameNames = mutableSetOf<String>()
        val observed = mutableSetOf<String>()
        for (packageIndex in 0 until packages.length()) {
            val packageRecord = packages.getJSONObject(packageIndex)
            val packageName = packageRecord.getString("name")
            val manifestName = packageRecord.getString("manifest")
            if (!isSafeFlatFilename(manifestName) ||
                manifestName != "${packageName}_manifest.json"
            ) {
                error("FACE_PACKAGE_MANIFEST")
            }
            val packageManifest = File(root, manifestName)
            if (!packageManifest.isFile || packageManifest.length() <= 0L) {
                error("FACE_PACKAGE_MISSING")
            }
            val clips = JSONObject(packageManifest.readText()).getJSONArray("clips")
            for (clipIndex in 0 until clips.length()) {
                val clip = clips.getJSONObject(clipIndex)
                val clipId = clip.getString("id")
                // Observe clip IDs are collected only from the first package, so clips in the
                // second package cannot satisfy the observe check.
                if (packageIndex == 0) observed += clipId
                val frames = clip.getJSONArray("frames")
                for (frameIndex in 0 until frames.length()) {
                    val frameName = frames.getString(frameIndex)
                    if (!isSafeFlatFilename(frameName)) error("FACE_FRAME_PATH")
                    // frameNames is a set, so a frame shared by several clips counts once toward
                    // frameCount; clips listing [f1, f2] and [f2, f3] give frameCount 3.
                    frameNames += frameName
                }
            }
        }
        if (!observeIds.all { it in observed }) error("FACE_OBSERVE_MISSING")
        if (json.getInt("frameCount") != frameNames.size) error("FACE_FRAME_COUNT")
        frameNames.forEach { frameName ->
            if (!frameName.startsWith("face_pool__") || !frameName.endsWith(".png")) {
                error("FACE_FRAME_NAME")
            }
            val frame = File(root, frameName)
            if (!frame.isFile || frame.length() <= 0L) {
                error("FACE_FRAME_MISSING")
            }
        }
        // Frames sit flat beside the manifests, so the full file set is known; any extra file
        // fails.
        val expectedPublicFiles = setOf("asset_set.json") +
            (0 until packages.length()).map { packages.getJSONObject(it).getString("manifest") } +
            frameNames
        if (regularRelativeFiles(root) != expectedPublicFiles) {
            error("FACE_UNEXPECTED_FILES")
        }
    }

    /**
     * Replaces any existing destination, then moves staging into place, trying ATOMIC_MOVE first
     * and falling back to a plain move if that throws.
     */
    private fun publishImmutable(staging: File, destination: File) {
        // Reached only after the matching find method returned null, so what is deleted is an
        // unsealed or invalid leftover.
        if (destination.exists() && !destination.deleteRecursively()) {
            error("COMPONENT_VERSION_COLLISION")
        }
        val parent = requireNotNull(destination.parentFile)
        if (!parent.exists() && !parent.mkdirs()) error("CACHE_UNAVAILABLE")
        runCatching {
            Files.move(
                staging.toPath(),
                destination.toPath(),
                StandardCopyOption.ATOMIC_MOVE
            )
        }.getOrElse {
            Files.move(staging.toPath(), destination.toPath())
        }
    }

    /**
     * Locks live in the companion, so all installers in the process that resolve to the same path
     * share one lock; entries are never removed from the map.
     */
    private fun <T> withDestinationLock(destination: File, operation: () -> T): T {
        val key = runCatching { destination.canonicalPath }
            .getOrElse { destination.absolutePath }
        val lock = destinationLocks.computeIfAbsent(key) { Any() }
        return synchronized(lock) { operation() }
    }

    /**
     * Returns paths relative to root with / separators, such as model/a.glb, leaving directories
     * out; any symlink, even to a regular file, aborts with NON_REGULAR_FILE.
     */
    private fun regularRelativeFiles(root: File): Set<String> {
        val files = mutableSetOf<String>()
        Files.walk(root.toPath()).use { paths ->
            paths.forEach { path ->
                if (path == root.toPath()) return@forEach
                if (Files.isSymbolicLink(path)) error("NON_REGULAR_FILE")
                if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) return@forEach
                if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                    error("NON_REGULAR_FILE")
                }
                val relative = root.toPath().relativize(path).toString()
                    .replace(File.separatorChar, '/')
                // The committed-seal marker is private cache metadata,
                // not part of the public package oracle.
                if (relative != COMMITTED_SEAL_FILE) files += relative
            }
        }
        return files
    }

    /**
     * Accepts only forward-slash relative paths whose segments are non-blank and not . or ..; for
     * example a/b.png passes, while a//b, ./a and a\b fail.
     */
    private fun isSafeRelativePath(value: String): Boolean {
        if (value.isBlank() || value.startsWith('/') || value.startsWith('\\')) {
            return false
        }
        if (value.contains('\\')) return false
        return value.split('/').all { it.isNotBlank() && it != "." && it != ".." }
    }

    /**
     * The same rule for a single name, which must contain no separator at all.
     */
    private fun isSafeFlatFilename(value: String): Boolean =
        value.isNotBlank() && value != "." && value != ".." &&
            !value.contains('/') && !value.contains('\\')

    /**
     * Turns any throwable into a Failure code: a message made only of uppercase letters, digits
     * and underscores, such as ZIP_SHA_MISMATCH from error(), is kept; any other message, or none,
     * becomes for example FACE_INSTALL_FAILED.
     */
    private fun <T> runInstall(
        kind: String,
        operation: () -> T
    ): AndroidAssetInstallOutcome<T> = try {
        AndroidAssetInstallOutcome.Success(operation())
    } catch (throwable: Throwable) {
        AndroidAssetInstallOutcome.Failure(
            throwable.message?.takeIf { it.matches(Regex("[A-Z0-9_]+")) }
                ?: "${kind.uppercase(Locale.ROOT)}_INSTALL_FAILED"
        )
    }

    companion object {
        const val COMMITTED_SEAL_FILE = ".committed_seal"
        /**
         * Per archive, at most 20,000 entries and 1 GiB (1,073,741,824 bytes) of decompressed
         * output.
         */
        private const val MAX_ARCHIVE_ENTRIES = 20_000
        private const val MAX_EXPANDED_BYTES = 1024L * 1024L * 1024L
        private val destinationLocks = ConcurrentHashMap<String, Any>()

        /**
         * Lowercase hex with two digits per byte, 64 characters in all; byte 0x0a becomes 0a.
         */
        fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
            .digest(bytes).joinToString("") { "%02x".format(it) }

        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun sha256(file: File): String = file.inputStream().use { input ->
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
            digest.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
