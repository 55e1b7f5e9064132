/*
 * Serves renderer resource requests for one fixed https host from app assets or local files.
 * resolve maps scheme, host and path to a RendererRoute. open turns that route into a stream over
 * a bundled asset, the model file, a face file or a file in the modular cache. It then wraps the
 * stream in a WebResourceResponse whose MIME type and encoding come from the file extension.
 * Requests that match no route, or whose file is absent, yield null.
 */
package cn.fenroren.okichat.android

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceResponse

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

class RendererAssetGateway(
    private val context: Context,
    private val modelFile: File,
    private val faceRoot: File? = null,
    private val modularCacheRoot: File? = null,
) {
    /**
     * The opened stream is passed into the returned response. A missing bundled asset makes
     * AssetManager.open throw an IOException instead of returning null.
     */
    fun open(uri: Uri): WebResourceResponse? {
        val route = resolve(uri) ?: return null
        val stream: InputStream = when (route) {
            is RendererRoute.Asset -> context.assets.open(route.path)
            RendererRoute.Model -> FileInputStream(modelFile)
            is RendererRoute.Face -> FileInputStream(openFace(route.fileName) ?: return null)
            is RendererRoute.Rig -> FileInputStream(openModularFile("rigs/${route.rigId}") ?: return null)
            is RendererRoute.Slot -> FileInputStream(
                openModularFile("slots/${route.slot.wireKey}/${route.itemId}") ?: return null,
            )
        }
        // This name is used only for the extension lookup. For Rig and Slot routes it is the id,
        // so an id without an extension is served as application/octet-stream.
        val path = when (route) {
            is RendererRoute.Asset -> route.path
            RendererRoute.Model -> modelFile.name
            is RendererRoute.Face -> route.fileName
            is RendererRoute.Rig -> route.rigId
            is RendererRoute.Slot -> route.itemId
        }
        return WebResourceResponse(mimeType(path), encoding(path), stream)
    }

    /**
     * The name is canonicalized and its parent must equal the canonical root. Only direct children
     * are accepted, so names that resolve elsewhere through ".." or symlinks are rejected. A null
     * or non-directory root gives null.
     */
    private fun openFace(fileName: String): File? {
        val root = faceRoot?.takeIf(File::isDirectory) ?: return null
        val rootPath = root.canonicalFile
        val candidate = File(rootPath, fileName).canonicalFile
        return candidate.takeIf { it.parentFile == rootPath && it.isFile }
    }

    /**
     * Nested paths are allowed, but the resolved path must start with the root plus a separator.
     * This excludes the root itself and siblings, such as /data/cache2/x against the root
     * /data/cache.
     */
    private fun openModularFile(relativePath: String): File? {
        val root = modularCacheRoot?.takeIf(File::isDirectory) ?: return null
        val rootPath = root.canonicalFile
        val candidate = File(rootPath, relativePath).canonicalFile
        return candidate.takeIf {
            it.path.startsWith(rootPath.path + File.separator) && it.isFile
        }
    }

    companion object {
        const val ENTRY_URL = "https://app-assets.example/renderer/spike.html"
        private const val HOST = "app-assets.example"
        private const val RENDERER_PREFIX = "/renderer/"
        private const val MODEL_PATH = ""
        private const val FACE_PREFIX = "/face/"
        private const val RIG_PREFIX = ""
        private const val SLOT_PREFIX = "/slot/"
        /**
         * Only asset_set.json, lowercase *_manifest.json files, and face_pool__ followed by 64 hex
         * digits and .png are accepted. Slashes cannot match, so subdirectories are excluded.
         */
        private val SAFE_FACE_FILE = Regex("^(asset_set\\.json|[a-z0-9_]+_manifest\\.json|face_pool__[a-f0-9]{64}\\.png)$")
        private val SAFE_GLB_ID = Regex("")

        fun resolve(uri: Uri): RendererRoute? = resolve(uri.scheme, uri.host, uri.path)

        /**
         * Anything other than https on the fixed host is rejected before any path checks. The
         * routes are then tried in a fixed order, and the renderer asset fallback comes last.
         */
        fun resolve(scheme: String?, host: String?, path: String?): RendererRoute? {
            if (scheme != "https" || host != HOST || path == null) return null
            if (path == MODEL_PATH) return RendererRoute.Model
            val faceFile = path.removePrefix(FACE_PREFIX)
            // removePrefix returns the same string when the prefix is absent, so the inequality
            // tests whether the prefix was present.
            if (faceFile != path && SAFE_FACE_FILE.matches(faceFile)) {
                return RendererRoute.Face(faceFile)
            }
            if (path.startsWith(RIG_PREFIX) && path.endsWith("")) {
                val rigId = path.removePrefix(RIG_PREFIX).removeSuffix("")
                if (rigId == "." || rigId == "..") return null
                return rigId.takeIf(SAFE_GLB_ID::matches)?.let(RendererRoute::Rig)
            }
            if (path.startsWith(SLOT_PREFIX) && path.endsWith("")) {
                val parts = path.removePrefix(SLOT_PREFIX).removeSuffix("").split(*charArrayOf())
                // A slot path must yield exactly a wire key and an item id. An unknown wire key or
                // a "." or ".." item id gives null.
                if (parts.size != 2) return null
                val slot = AvatarAttachmentSlot.fromWireKey(parts[0])
                val itemId = parts[1].takeIf {
                    it != "." && it != ".." && SAFE_GLB_ID.matches(it)
                } ?: return null
                return if (slot != null) RendererRoute.Slot(slot, itemId) else null
            }
            val relative = path.removePrefix(RENDERER_PREFIX)
            // The path must carry the renderer prefix and a non-blank remainder. It is then looked
            // up under "renderer/" in the app assets.
            if (relative == path || relative.isBlank()) return null
            if (relative.split(*charArrayOf()).any { it == ".." }) return null
            return RendererRoute.Asset("renderer/$relative")
        }

        /**
         * Only the text after the last dot is used. A path with no dot yields "" and falls back to
         * application/octet-stream.
         */
        private fun mimeType(path: String): String = when (path.substringAfterLast('.', "")) {
            "html" -> "text/html"
            "js", "mjs" -> "text/javascript"
            "json" -> "application/json"
            "png" -> "image/png"
            "glb" -> "model/gltf-binary"
            else -> "application/octet-stream"
        }

        /**
         * Only HTML and JSON get a charset. Scripts and binary types return null.
         */
        private fun encoding(path: String): String? = when (path.substringAfterLast('.', "")) {
            "html", "json" -> "utf-8"
            else -> null
        }
    }
}
