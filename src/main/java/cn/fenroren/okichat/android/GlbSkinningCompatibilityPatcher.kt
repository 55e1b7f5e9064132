/*
 * Rewrites a GLB file so that mesh primitives keep only their first set of skin joints and
 * weights. It validates the 12-byte header, walks the chunk list to find the JSON chunk, and
 * removes JOINTS_1 and WEIGHTS_1 from every primitive. The result is written back into the same
 * chunk slot, so no chunk or file length changes. Every failed check throws
 * IllegalArgumentException from require with a short code as its message.
 */
package cn.fenroren.okichat.android

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

internal object GlbSkinningCompatibilityPatcher {
    private const val GLB_MAGIC = 0x46546C67
    private const val GLB_VERSION = 2
    private const val JSON_CHUNK_TYPE = 0x4E4F534A

    fun stripSecondarySkinWeights(
        source: File,
        target: File,
    ): GlbSkinningCompatibilityPatchResult {
        val glb = source.readBytes()
        // 20 bytes is the 12-byte header plus one 8-byte chunk header, the least the chunk walk
        // needs.
        require(glb.size >= 20) { "GLB_TOO_SMALL" }
        val header = ByteBuffer.wrap(glb).order(ByteOrder.LITTLE_ENDIAN)
        require(header.int == GLB_MAGIC) { "GLB_MAGIC" }
        require(header.int == GLB_VERSION) { "GLB_VERSION" }
        // Each header read advances the buffer in turn: magic, version, then total length, which
        // must equal the number of bytes read.
        require(header.int == glb.size) { "GLB_LENGTH" }

        var offset = 12
        var jsonOffset = -1
        var jsonLength = -1
        // Each chunk is an 8-byte header (length, then type) followed by its payload. The walk
        // stops at the first JSON chunk.
        while (offset + 8 <= glb.size) {
            val chunk = ByteBuffer.wrap(glb, offset, 8).order(ByteOrder.LITTLE_ENDIAN)
            val length = chunk.int
            val type = chunk.int
            offset += 8
            // A negative length, or a payload that runs past the end of the buffer, rejects the
            // file.
            require(length >= 0 && offset + length <= glb.size) { "GLB_CHUNK_BOUNDS" }
            if (type == JSON_CHUNK_TYPE) {
                jsonOffset = offset
                jsonLength = length
                break
            }
            offset += length
        }
        require(jsonOffset >= 0 && jsonLength > 0) { "GLB_JSON_CHUNK" }

        val jsonBytes = glb.copyOfRange(jsonOffset, jsonOffset + jsonLength)
        // Trailing padding spaces or NULs in the chunk are dropped before parsing.
        val jsonText = String(jsonBytes, StandardCharsets.UTF_8).trimEnd('\u0000', ' ')
        val json = JSONObject(jsonText)
        val removed = stripSecondaryAttributes(json)
        val patchedJson = json.toString().toByteArray(StandardCharsets.UTF_8)
        // JSONObject.toString re-serialises without the original formatting, so the new text can
        // differ in size. If it is longer than the chunk, the patch is refused because no length
        // field is rewritten.
        require(patchedJson.size <= jsonLength) { "GLB_JSON_PATCH_GROWTH" }
        val output = glb.copyOf()
        patchedJson.copyInto(output, destinationOffset = jsonOffset)
        // Leftover bytes become spaces, so a 1000-byte chunk with 940 bytes of patched JSON gets
        // 60 trailing spaces and the file size stays the same.
        output.fill(
            element = 0x20,
            fromIndex = jsonOffset + patchedJson.size,
            toIndex = jsonOffset + jsonLength,
        )
        target.parentFile?.mkdirs()
        target.writeBytes(output)
        // outputByteCount is read back from the written file, not taken from output.size.
        return GlbSkinningCompatibilityPatchResult(
            removedAttributeCount = removed,
            outputByteCount = target.length(),
        )
    }

    /**
     * Adds one per removed attribute, so a primitive with both attributes adds 2. Missing meshes,
     * primitives or attributes, and entries that are not objects, are skipped.
     */
    private fun stripSecondaryAttributes(root: JSONObject): Int {
        var removed = 0
        val meshes = root.optJSONArray("meshes") ?: return 0
        for (meshIndex in 0 until meshes.length()) {
            val primitives = meshes.optJSONObject(meshIndex)?.optJSONArray("primitives") ?: continue
            for (primitiveIndex in 0 until primitives.length()) {
                val attributes = primitives.optJSONObject(primitiveIndex)
                    ?.optJSONObject("attributes")
                    ?: continue
                if (attributes.has("JOINTS_1")) {
                    attributes.remove("JOINTS_1")
                    removed += 1
                }
                if (attributes.has("WEIGHTS_1")) {
                    attributes.remove("WEIGHTS_1")
                    removed += 1
                }
            }
        }
        return removed
    }
}
