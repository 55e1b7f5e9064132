// Part of the backend stand-in (see BackendStandIn): the 3D asset registry and its component
// archives on registry.example. The registry lists every role of the app's catalog with a model
// component and one of nine face asset sets. Each component is a zip of the files the app's
// installer checks for, encrypted with AES-256-GCM under the key the app holds (its two halves are
// all zeros, so the key is 32 zero bytes). Archives are made once, at the first request.
package cn.fenroren.okichat.backend

import cn.fenroren.okichat.android.AndroidRoleCatalog
import mockwebserver3.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO

object AssetRoutes : RouteSet {
    const val RELEASE = "20260818"
    const val REGISTRY_PATH = "/assets/releases/$RELEASE/registry.v3.json"
    private const val COMPONENT_PREFIX = "/assets/components/"
    private val FACE_SET_IDS = (1..9).map { "face_set_%02d".format(it) }
    private val OBSERVE_CLIPS = listOf("observe_left", "observe_right", "observe_up", "observe_down", "observe_search")
    private val REACT_CLIPS = listOf("react_laugh", "react_angry", "react_annoyed", "react_sleepy")

    /** One archive as served: its registry entry fields and the encrypted bytes. */
    class Component(val version: String, val path: String, val encrypted: ByteArray, val zipSha256: String) {
        fun json(): JSONObject = JSONObject()
            .put("version", version)
            .put("bundle_url", "https://registry.example$COMPONENT_PREFIX$path")
            .put("size_bytes", encrypted.size)
            .put("encrypted_sha256", sha256(encrypted))
            .put("zip_sha256", zipSha256)
            .put("encrypted", true)
    }

    private class Model(val roleId: String, val faceSetId: String, val glbSha256: String, val component: Component)
    private class FaceSet(val id: String, val packageNames: List<String>, val closureSha256: String, val component: Component)

    private val faceSets: Map<String, FaceSet> by lazy { FACE_SET_IDS.associateWith(::faceSet) }
    private val models: Map<String, Model> by lazy {
        AndroidRoleCatalog.roles.withIndex().associate { (index, role) -> role.roleId to model(role.roleId, FACE_SET_IDS[index % FACE_SET_IDS.size]) }
    }
    private val archives: Map<String, ByteArray> by lazy {
        (models.values.map { it.component } + faceSets.values.map { it.component }).associate { it.path to it.encrypted }
    }

    override fun register(backend: BackendStandIn) {
        backend.route("GET", Regex.escape(REGISTRY_PATH)) { ok(registryJson()) }
        backend.route("GET", Regex.escape(COMPONENT_PREFIX) + "(.+)") { call ->
            val bytes = archives[call.group(1)] ?: return@route json(404, JSONObject().put("error", "component_not_found"))
            MockResponse.Builder()
                .code(200)
                .setHeader("Content-Type", "application/octet-stream")
                .body(Buffer().write(bytes))
                .build()
        }
    }

    fun registryJson(): JSONObject = JSONObject()
        .put("asset_registry_schema", "okichat.remote_asset_registry.v3.okivoicelink_components")
        .put("runtime_version", "okivoicelink-native3d-components-v2")
        .put("release_version", RELEASE)
        .put("roles", JSONObject().apply {
            models.values.forEach { model ->
                put(
                    model.roleId,
                    JSONObject()
                        .put("character_id", model.roleId)
                        .put("resource_version", "$RELEASE-${model.roleId}")
                        .put("face_asset_set_id", model.faceSetId)
                        .put("model", model.component.json().put("glb_sha256", model.glbSha256)),
                )
            }
        })
        .put("face_asset_sets", JSONObject().apply {
            faceSets.values.forEach { face ->
                put(
                    face.id,
                    face.component.json()
                        .put("asset_set_id", face.id)
                        .put("package_names", JSONArray(face.packageNames))
                        .put("closure_sha256", face.closureSha256),
                )
            }
        })
        .put("release_notes", JSONObject().put("summary", "角色模型与表情资源 $RELEASE 版。"))

    /** The encrypted archive served at [path] (as the registry's bundle_url names it), if any. */
    fun archive(path: String): ByteArray? = archives[path.substringAfter(COMPONENT_PREFIX)]

    private fun model(roleId: String, faceSetId: String): Model {
        val version = "v3-$roleId"
        val glb = glb(roleId)
        val bundle = JSONObject()
            .put("schema", "okichat.model_component.v1")
            .put("roleId", roleId)
            .put("resourceVersion", version)
            .put("modelVersion", version)
            .put("modelPath", "model/$roleId.glb")
            .put("modelSizeBytes", glb.size)
            .put("modelSha256", sha256(glb))
        val zip = zip(listOf("bundle.json" to bundle.toString().toByteArray(), "model/$roleId.glb" to glb))
        return Model(roleId, faceSetId, sha256(glb), Component(version, "models/$roleId/$version.zip.enc", encrypt(zip), sha256(zip)))
    }

    private fun faceSet(id: String): FaceSet {
        val version = "v3"
        val packageNames = listOf("${id}_observe", "${id}_react")
        // Each clip has one frame of its own colour; the frame's name carries its digest.
        val clipsByPackage = listOf(OBSERVE_CLIPS + "idle_blink", REACT_CLIPS)
        val files = ArrayList<Pair<String, ByteArray>>()
        var shade = id.takeLast(2).toInt() * 17
        val manifests = clipsByPackage.map { clips ->
            JSONObject().put("clips", JSONArray(clips.map { clip ->
                val png = png(shade++)
                val frame = "face_pool__${sha256(png)}.png"
                files += frame to png
                JSONObject().put("id", clip).put("frames", JSONArray(listOf(frame)))
            }))
        }
        val closure = sha256((packageNames + files.map { it.first }).joinToString("\n").toByteArray())
        val assetSet = JSONObject()
            .put("schema", "okichat.face_asset_set.component.v1")
            .put("assetSetId", id)
            .put("version", version)
            .put("framePoolRoot", ".")
            .put("closureSha256", closure)
            .put("packages", JSONArray(packageNames.map { JSONObject().put("name", it).put("manifest", "${it}_manifest.json") }))
            .put("manifestCount", packageNames.size)
            .put("observeClipIds", JSONArray(OBSERVE_CLIPS))
            .put("frameCount", files.size)
        files += "asset_set.json" to assetSet.toString().toByteArray()
        packageNames.zip(manifests).forEach { (name, manifest) -> files += "${name}_manifest.json" to manifest.toString().toByteArray() }
        val zip = zip(files)
        return FaceSet(id, packageNames, closure, Component(version, "faces/$id/$version.zip.enc", encrypt(zip), sha256(zip)))
    }

    /** A GLB 2.0 file holding only its JSON chunk, padded with spaces to four bytes. */
    private fun glb(roleId: String): ByteArray {
        var json = JSONObject()
            .put("asset", JSONObject().put("version", "2.0").put("generator", "okichat backend stand-in"))
            .put("scenes", JSONArray().put(JSONObject().put("name", roleId)))
            .toString().toByteArray()
        json += ByteArray((4 - json.size % 4) % 4) { ' '.code.toByte() }
        return ByteBuffer.allocate(20 + json.size).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(0x46546C67).putInt(2).putInt(20 + json.size)
            .putInt(json.size).putInt(0x4E4F534A).put(json)
            .array()
    }

    private fun png(shade: Int): ByteArray {
        val image = BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = java.awt.Color(0xF0 - shade % 0x80, 0xB0, 0x60 + shade % 0x90)
        graphics.fillRect(0, 0, 8, 8)
        graphics.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    fun zip(entries: List<Pair<String, ByteArray>>): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            entries.forEach { (name, content) ->
                zip.putNextEntry(ZipEntry(name))
                zip.write(content)
                zip.closeEntry()
            }
        }
    }.toByteArray()

    /** 12-byte nonce, then the ciphertext with its 16-byte tag, under the app's key. */
    fun encrypt(plain: ByteArray): ByteArray {
        val nonce = ByteArray(12).also(SecureRandom()::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(ByteArray(32), "AES"), GCMParameterSpec(128, nonce))
        }
        return nonce + cipher.doFinal(plain)
    }

    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
