/*
 * Turns a lighting setup of hex colours and tuning values into a JSONObject. toJsonObject keeps
 * the raw hex strings and also converts each colour through hexToChromaMultiplierTriplet, which
 * parses it and passes the channels to normalizeChromaMultiplierTriplet. tripletToJsonArray then
 * serialises each result. Scalar values are clamped to fixed ranges, and a missing shadow warmth
 * is derived from the key colour.
 */
package cn.fenroren.okichat.android

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max
import kotlin.ranges.coerceIn

data class SetTheaterLighting(
    val mood: String,
    val ambientHex: String,
    val keyHex: String,
    val fillHex: String,
    val rimHex: String,
    val tintHex: String,
    val exposure: Float = 1f,
    val contrast: Float = 1f,
    val rimIntensity: Float = 1f,
    val shadowWarmth: Float = Float.NaN
) {
    fun toJsonObject(): JSONObject {
        // Each colour below gets its own clamp range for its multipliers. Rim allows the widest
        // spread, 0.66 to 1.44.
        val safeRim = rimIntensity.toDouble().coerceIn(0.85, 1.38)
        val key = hexToChromaMultiplierTriplet(keyHex, minBound = 0.72, maxBound = 1.32)
        val fill = hexToChromaMultiplierTriplet(fillHex, minBound = 0.74, maxBound = 1.28)
        val rim = hexToChromaMultiplierTriplet(rimHex, minBound = 0.66, maxBound = 1.44)
        val ambient = hexToChromaMultiplierTriplet(ambientHex, minBound = 0.74, maxBound = 1.26)
        val tint = hexToChromaMultiplierTriplet(tintHex, minBound = 0.76, maxBound = 1.30)
        // NaN (the default) or an infinite value means warmth is derived from the key colour's red
        // minus blue multiplier. For #FF8000, red 1.997 clamps to 1.32 and blue 0 clamps to 0.72,
        // giving (1.32 - 0.72) * 0.95 = 0.57.
        val safeWarmth = if (shadowWarmth.isFinite()) {
            shadowWarmth.toDouble().coerceIn(-1.0, 1.0)
        } else {
            ((key[0] - key[2]) * 0.95).coerceIn(-0.75, 0.85)
        }
        return JSONObject().apply {
            put("mood", mood)
            put("ambientHex", ambientHex)
            put("keyHex", keyHex)
            put("fillHex", fillHex)
            put("rimHex", rimHex)
            put("tintHex", tintHex)
            put("exposure", exposure.toDouble().coerceIn(0.72, 1.24))
            put("contrast", contrast.toDouble())
            put("rimIntensity", safeRim)
            put("shadowWarmth", safeWarmth)
            put("intensity", 1.0)
            put("keyColor", tripletToJsonArray(key))
            put("fillColor", tripletToJsonArray(fill))
            put("rimColor", tripletToJsonArray(rim))
            put("ambientColor", tripletToJsonArray(ambient))
            put("tintColor", tripletToJsonArray(tint))
        }
    }

    companion object {
        internal fun normalizeChromaMultiplierTriplet(
            r: Double,
            g: Double,
            b: Double,
            minBound: Double,
            maxBound: Double
        ): DoubleArray {
            val rr = r.coerceIn(0.0, 1.0)
            val gg = g.coerceIn(0.0, 1.0)
            val bb = b.coerceIn(0.0, 1.0)
            // The 0.015 floor prevents division by zero. Black gives 0 per channel, which then
            // clamps up to minBound. Mid grey #808080 gives 1.0 for each channel, so brightness is
            // dropped and only hue remains.
            val avg = max((rr + gg + bb) / 3.0, 0.015)
            return doubleArrayOf(
                (rr / avg).coerceIn(minBound, maxBound),
                (gg / avg).coerceIn(minBound, maxBound),
                (bb / avg).coerceIn(minBound, maxBound)
            )
        }

        // Unparseable hex falls back to white.
        internal fun hexToChromaMultiplierTriplet(
            rawHex: String,
            minBound: Double = 0.72,
            maxBound: Double = 1.32
        ): DoubleArray {
            val clean = rawHex.trim().removePrefix("#")
            // Only the low 24 bits are read, so an eight-digit #AARRGGBB value loses its alpha. A
            // three-digit #FFF is read as 0x000FFF rather than expanded.
            val value = clean.toLongOrNull(16) ?: 0xFFFFFFL
            val r = ((value shr 16) and 0xFF).toDouble() / 255.0
            val g = ((value shr 8) and 0xFF).toDouble() / 255.0
            val b = (value and 0xFF).toDouble() / 255.0
            return normalizeChromaMultiplierTriplet(r, g, b, minBound = minBound, maxBound = maxBound)
        }

        internal fun tripletToJsonArray(triplet: DoubleArray): JSONArray = JSONArray()
            .put(triplet[0])
            .put(triplet[1])
            .put(triplet[2])
    }
}
